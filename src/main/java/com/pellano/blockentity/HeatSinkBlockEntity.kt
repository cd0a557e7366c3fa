/*
 * Holds heat as one number for both the heat sink and the cooler block, and the cooler gets larger
 * capacity, transfer, fan, passive-loss and boiler factors. serverTick runs a work step at most
 * every WORK_INTERVAL_TICKS. Each step pushes heat through HeatNetwork, trades heat with encased
 * fans blowing into the block, drifts toward ambient, and sets the logic output at 70% fill. It
 * then throttles save marks and client syncs. receiveHeat and extractHeat keep the heat between
 * zero and capacity, and boilerHeatLevel turns heat into a boiler level from 0 to 2, with a bonus
 * for a full 3x3 cooler cluster.
 */
package com.pellano.blockentity

import com.pellano.heat.HeatConnectable
import com.pellano.heat.HeatNetwork
import com.pellano.heat.HeatNode
import com.pellano.heat.SidedHeatNodeProvider
import com.pellano.integration.CreateKinetics
import com.pellano.logic.LogicNetwork
import com.pellano.registry.AeroRegistries
import com.simibubi.create.api.equipment.goggles.IHaveGoggleInformation
import com.simibubi.create.content.processing.burner.BlazeBurnerBlock
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import net.minecraft.core.BlockPos
import net.minecraft.core.Direction
import net.minecraft.core.HolderLookup
import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.nbt.CompoundTag
import net.minecraft.network.chat.Component
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.level.Level
import net.minecraft.world.level.block.Block
import net.minecraft.world.level.block.Blocks
import net.minecraft.world.level.block.DirectionalBlock
import net.minecraft.world.level.block.entity.BlockEntity
import net.minecraft.world.level.block.state.BlockState

/**
 * Serves as its own HeatNode on every side, so all faces share one heat store.
 */
class HeatSinkBlockEntity(
    pos: BlockPos,
    state: BlockState
) : BlockEntity(
    AeroRegistries.HEAT_SINK_ENTITY.get(),
    pos,
    state
), HeatNode, HeatConnectable, SidedHeatNodeProvider, IHaveGoggleInformation {
    companion object {
        private const val PASSIVE_LOSS_FACTOR = 0.005
        private const val HEAT_SINK_HEAT_CAPACITY = 4096.0
        private const val COOLER_HEAT_CAPACITY = 6144.0
        private const val FAN_HEAT_EXCHANGE_COEFFICIENT = 0.12
        private const val HEAT_PER_BOILER_LEVEL = 256.0
        private const val HEAT_TRANSFER_PER_TICK = 64.0
        private const val COOLER_TRANSFER_MULTIPLIER = 1.5
        private const val COOLER_FAN_MULTIPLIER = 1.75
        private const val COOLER_PASSIVE_MULTIPLIER = 1.25
        private const val COOLER_BOILER_EFFICIENCY = 1.5
        private const val COOLER_CLUSTER_BLOCKS = 9
        private const val COOLER_CLUSTER_EFFICIENCY = 1.35
        private const val DIRTY_EPSILON = 0.01
        /**
         * Work runs in batches, so per-tick rates such as heatTransferPerTick are multiplied by
         * this interval.
         */
        private const val WORK_INTERVAL_TICKS = 5L
        private const val SAVE_MARK_INTERVAL_TICKS = 100L
        private const val CLIENT_SYNC_INTERVAL_TICKS = 20L
    }

    /**
     * Stays within 0..heatCapacity through receiveHeat, extractHeat, fan exchange and loading. The
     * same value is also read as the temperature by sinkTemperature and the tooltip.
     */
    private var storedHeat: Double = 0.0
    private val ambientTemp: Double = 20.0
    private var prevHeatSave: Double = 0.0
    private var prevHeatSync: Double = 0.0
    private var lastWorkTick: Long = -1L
    private var lastSaveMarkTick: Long = 0L
    private var lastClientSyncTick: Long = 0L

    override val heat: Double
        get() = storedHeat

    override val heatCapacity: Double
        get() = if (isCooler()) COOLER_HEAT_CAPACITY else HEAT_SINK_HEAT_CAPACITY

    private fun isCooler(): Boolean = blockState.block == AeroRegistries.COOLER.get()

    fun serverTick(level: ServerLevel, pos: BlockPos, state: BlockState) {
        // For example, after a work step at game time 100, the next one runs at 105 or later.
        if (level.gameTime - lastWorkTick < WORK_INTERVAL_TICKS) return
        lastWorkTick = level.gameTime

        // The budget per step is 64 × 5 = 320 for a heat sink and 96 × 5 = 480 for a cooler.
        HeatNetwork.distribute(level, pos, this, heatTransferPerTick() * WORK_INTERVAL_TICKS)
        applyFanHeatExchange(level, pos)

        val passiveLoss = if (isCooler()) PASSIVE_LOSS_FACTOR * COOLER_PASSIVE_MULTIPLIER else PASSIVE_LOSS_FACTOR
        // Only heat above ambient decays. At 1020 heat a sink loses 1000 × 0.005 = 5, and a cooler
        // loses 6.25.
        val ambientDrift = (storedHeat - ambientTemp).coerceAtLeast(0.0) * passiveLoss
        storedHeat = max(0.0, storedHeat - ambientDrift)
        // The logic output turns on at 2867.2 heat for a sink (0.7 × 4096) and 4300.8 for a cooler
        // (0.7 × 6144).
        LogicNetwork.setActive(level, pos, state, (storedHeat / heatCapacity) >= 0.7)
        // The block is marked dirty for a change over 0.01 at most once per
        // SAVE_MARK_INTERVAL_TICKS; prevHeatSave moves only with the mark, so a change inside that
        // window is marked once it ends.
        if (abs(storedHeat - prevHeatSave) > DIRTY_EPSILON) {
            if (level.gameTime - lastSaveMarkTick >= SAVE_MARK_INTERVAL_TICKS) {
                prevHeatSave = storedHeat
                lastSaveMarkTick = level.gameTime
                setChanged()
            }
        }
        // Client updates go out at most once every CLIENT_SYNC_INTERVAL_TICKS, likewise against
        // the heat they were last sent.
        if (abs(storedHeat - prevHeatSync) > DIRTY_EPSILON && level.gameTime - lastClientSyncTick >= CLIENT_SYNC_INTERVAL_TICKS) {
            prevHeatSync = storedHeat
            lastClientSyncTick = level.gameTime
            level.sendBlockUpdated(pos, state, state, Block.UPDATE_CLIENTS)
        }
    }

    /**
     * Takes no more than the free room. With 4000 stored in a sink and 200 offered, it accepts 96
     * and returns that amount.
     */
    override fun receiveHeat(amount: Double): Double {
        if (amount <= 0.0) return 0.0
        val accepted = min(amount, (heatCapacity - storedHeat).coerceAtLeast(0.0))
        storedHeat += accepted
        return accepted
    }

    /**
     * Capped at the stored amount, so heat never goes negative.
     */
    override fun extractHeat(amount: Double): Double {
        if (amount <= 0.0) return 0.0
        val extracted = min(amount, storedHeat)
        storedHeat -= extracted
        return extracted
    }

    override fun canConnectHeat(side: Direction): Boolean = true

    override fun heatNodeForSide(side: Direction): HeatNode = this

    /**
     * Checks all six neighbours for an encased fan aimed at this block, and reads the block behind
     * the fan as the air source. Each fan adds (airTemp − storedHeat) × coefficient × speedFactor.
     * For example, lava (260) behind a fan at speed 128 facing a sink at 100 gives 160 × 0.12 × 2
     * = 38.4. A colder source gives a negative exchange, which cools the block.
     */
    private fun applyFanHeatExchange(level: ServerLevel, pos: BlockPos) {
        for (dir in Direction.values()) {
            val fanPos = pos.relative(dir)
            val fanState = level.getBlockState(fanPos)
            val id = BuiltInRegistries.BLOCK.getKey(fanState.block).path
            // Fans are matched by a substring of the block's registry path, not by a block
            // reference.
            if ("encased_fan" !in id) continue
            if (!fanState.hasProperty(DirectionalBlock.FACING)) continue
            val fanFacing = fanState.getValue(DirectionalBlock.FACING)
            // Skips fans that face away or sideways, since their airflow does not reach this
            // block.
            if (fanPos.relative(fanFacing) != pos) continue
            val mediumState = level.getBlockState(fanPos.relative(fanFacing.opposite))
            val airTemp = conditionedHeat(mediumState)
            val delta = airTemp - sinkTemperature()
            val speed = abs(CreateKinetics.readSpeed(level, fanPos))
            // Speed 64 gives a factor of 1.0, and the factor is capped at 2.0 from speed 128 up.
            val speedFactor = (speed / 64.0).coerceIn(0.0, 2.0)
            val coefficient = FAN_HEAT_EXCHANGE_COEFFICIENT * if (isCooler()) COOLER_FAN_MULTIPLIER else 1.0
            val exchange = delta * coefficient * speedFactor
            storedHeat = (storedHeat + exchange).coerceIn(0.0, heatCapacity)
        }
    }

    private fun sinkTemperature(): Double = storedHeat

    /**
     * Gives the air temperature a fan draws from a block. Blaze burners map by the ordinal of
     * their heat level, and if reading it fails the ordinal falls back to 0, which gives 140.
     * Other blocks use the fixed table, and anything unlisted gives ambient.
     */
    private fun conditionedHeat(state: BlockState): Double {
        if (state.hasProperty(BlazeBurnerBlock.HEAT_LEVEL)) {
            val heatLevel = runCatching { state.getValue(BlazeBurnerBlock.HEAT_LEVEL).ordinal }.getOrDefault(0)
            return when {
                heatLevel >= 4 -> 320.0
                heatLevel >= 3 -> 220.0
                else -> 140.0
            }
        }
        return when (state.block) {
            Blocks.FIRE, Blocks.SOUL_FIRE -> 180.0
            Blocks.LAVA, Blocks.LAVA_CAULDRON -> 260.0
            Blocks.CAMPFIRE, Blocks.SOUL_CAMPFIRE -> 120.0
            Blocks.ICE -> 0.0
            Blocks.PACKED_ICE -> -10.0
            Blocks.BLUE_ICE -> -40.0
            Blocks.SNOW_BLOCK -> 5.0
            Blocks.WATER -> 15.0
            else -> ambientTemp
        }
    }

    /**
     * The heat and temperature lines both show storedHeat, and capacity follows the block type.
     */
    override fun addToGoggleTooltip(tooltip: MutableList<Component>, isPlayerSneaking: Boolean): Boolean {
        tooltip.add(Component.translatable("goggles.pellano.heat_sink.heat", "%.1f".format(storedHeat)))
        tooltip.add(Component.translatable("goggles.pellano.heat_sink.temp", "%.1f".format(storedHeat)))
        tooltip.add(Component.translatable("goggles.pellano.heat_sink.capacity", "%.0f".format(heatCapacity)))
        return true
    }

    /**
     * With no level, only this block's boiler-effective heat counts. With a level, clusteredHeat
     * may add the neighbours. For example, a sink at 384 gives 1.5, and a cooler at 384 gives 576
     * / 256 = 2.25, clamped to 2.
     */
    fun boilerHeatLevel(level: Level? = null, pos: BlockPos = worldPosition): Float {
        val localHeat = if (level == null) {
            boilerEffectiveHeat(storedHeat)
        } else {
            clusteredHeat(level, pos)
        }
        return (localHeat / HEAT_PER_BOILER_LEVEL).toFloat().coerceIn(0f, 2f)
    }

    /**
     * A heat sink returns its raw heat. A cooler sums the heat of coolers in the 3x3 horizontal
     * square around it, itself included, and gets the cluster factor only when all nine are
     * coolers. Nine coolers at 100 each give 900 × 1.35 = 1215. Otherwise it falls back to its own
     * heat × 1.5.
     */
    private fun clusteredHeat(level: Level, pos: BlockPos): Double {
        if (!isCooler()) return storedHeat
        var total = 0.0
        var count = 0
        for (dx in -1..1) for (dz in -1..1) {
            val sink = level.getBlockEntity(pos.offset(dx, 0, dz)) as? HeatSinkBlockEntity ?: continue
            if (sink.blockState.block != AeroRegistries.COOLER.get()) continue
            total += sink.storedHeat
            count++
        }
        if (count < COOLER_CLUSTER_BLOCKS) return boilerEffectiveHeat(storedHeat)
        return total * COOLER_CLUSTER_EFFICIENCY
    }

    private fun boilerEffectiveHeat(heat: Double): Double {
        return if (isCooler()) heat * COOLER_BOILER_EFFICIENCY else heat
    }

    private fun heatTransferPerTick(): Double =
        if (isCooler()) HEAT_TRANSFER_PER_TICK * COOLER_TRANSFER_MULTIPLIER else HEAT_TRANSFER_PER_TICK

    override fun loadAdditional(tag: CompoundTag, registries: HolderLookup.Provider) {
        super.loadAdditional(tag, registries)
        // The clamp uses the capacity of the block state at load time.
        storedHeat = tag.getDouble("Heat").coerceIn(0.0, heatCapacity)
        // Syncing prevHeatSave stops the loaded value from counting as a change.
        prevHeatSave = storedHeat
    }

    /**
     * Only the heat is saved. The tick counters and prevHeatSync start fresh after a load.
     */
    override fun saveAdditional(tag: CompoundTag, registries: HolderLookup.Provider) {
        super.saveAdditional(tag, registries)
        tag.putDouble("Heat", storedHeat)
    }

    /**
     * The packet is built from getUpdateTag, so it carries the same "Heat" value the save writes.
     */
    override fun getUpdatePacket(): ClientboundBlockEntityDataPacket = ClientboundBlockEntityDataPacket.create(this)
    /**
     * The client tag carries the save, so the goggle tooltip shows what the server holds.
     */
    override fun getUpdateTag(registries: HolderLookup.Provider): CompoundTag = CompoundTag().also { saveAdditional(it, registries) }
}
