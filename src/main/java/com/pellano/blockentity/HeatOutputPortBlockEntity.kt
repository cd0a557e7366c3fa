/*
 * Stores heat and steam in one block, converts between them in the direction set by the current
 * mode, and passes heat to neighbouring heat nodes. The block itself is the heat node on every
 * side. Steam goes through an inner SteamNode that reads and writes the same fields. serverTick
 * runs at most every WORK_INTERVAL_TICKS ticks. Each pass, in this order, exchanges steam,
 * distributes heat, loses heat to the air, boils water above the block, hurts entities on top and
 * sets the logic output. Large enough changes record a change tick, and save marks and client
 * syncs follow it in throttled windows.
 */
package com.pellano.blockentity

import com.pellano.heat.HeatConnectable
import com.pellano.heat.HeatNetwork
import com.pellano.heat.HeatNode
import com.pellano.heat.SidedHeatNodeProvider
import com.pellano.logic.ConfigurableBlockEntity
import com.pellano.logic.LogicNetwork
import com.pellano.registry.AeroRegistries
import com.pellano.steam.SidedSteamNodeProvider
import com.pellano.steam.SteamConnectable
import com.pellano.steam.SteamNetwork
import com.pellano.steam.SteamNode
import com.pellano.steam.SteamThermodynamics
import com.simibubi.create.api.equipment.goggles.IHaveGoggleInformation
import net.minecraft.core.BlockPos
import net.minecraft.core.Direction
import net.minecraft.core.HolderLookup
import net.minecraft.nbt.CompoundTag
import net.minecraft.network.chat.Component
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket
import net.minecraft.server.level.ServerLevel
import net.minecraft.sounds.SoundEvents
import net.minecraft.sounds.SoundSource
import net.minecraft.tags.FluidTags
import net.minecraft.world.entity.player.Player
import net.minecraft.world.level.block.Block
import net.minecraft.world.level.block.Blocks
import net.minecraft.world.level.block.entity.BlockEntity
import net.minecraft.world.level.block.state.BlockState
import net.minecraft.world.level.material.FluidState
import net.minecraft.world.phys.AABB
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.max

/**
 * When advanced is true, both conversion rates are four times higher, steam-to-heat and
 * heat-to-steam use different formulas, and the steam temperature cap rises from 1200 to 1600.
 */
class HeatOutputPortBlockEntity(
    pos: BlockPos,
    state: BlockState,
    private val advanced: Boolean = false,
) : BlockEntity(AeroRegistries.HEAT_OUTPUT_PORT_ENTITY.get(), pos, state),
    HeatNode,
    HeatConnectable,
    SidedHeatNodeProvider,
    SteamConnectable,
    SidedSteamNodeProvider,
    ConfigurableBlockEntity,
    IHaveGoggleInformation
{
    // The ordinal is what gets saved, so reordering these entries changes the mode that existing
    // blocks load with.
    enum class HeatSteamMode {
        STEAM_TO_HEAT,
        HEAT_TO_STEAM,
    }

    // Held between 0 and heatCapacity by receiveHeat, extractHeat and the clamps in each tick
    // step.
    private var currentHeatWeps = 0.0
    private var steamPressure = 0.0
    // This is the temperature before pressure is applied; getSteamTemperatureC combines it with
    // steamPressure to get the reported temperature.
    private var steamBaseTemperature = 100.0
    private var steamMode = HeatSteamMode.STEAM_TO_HEAT
    // These are snapshots taken at the last significant change; serverTick measures its 0.01
    // threshold against them.
    private var prevHeatSave = 0.0
    private var prevSteamSave = 0.0
    private var prevBaseTempSave = 100.0
    private var lastClientSyncTick = 0L
    // This starts at -1 and is not saved, so after loading the first pass runs on the first tick
    // whose gameTime is at least 4.
    private var lastWorkTick = -1L
    private var lastSaveMarkTick = 0L
    private var lastChangeTick = 0L

    override val heatCapacity = 2048.0

    // steamNodeForSide hands this object to neighbours, and exchangeSteam also moves steam through
    // it, so the capacity clamps apply to both.
    private val steamNode = object : SteamNode {
        override val pressure: Double get() = steamPressure
        override val steamCapacity: Double get() = STEAM_CAPACITY
        override val baseTemperatureC: Double get() = steamBaseTemperature

        override fun receiveSteam(amount: Double): Double {
            if (amount <= 0.0) return 0.0
            // Only the free space is taken: at pressure 250, an offer of 16 accepts 6.
            val accepted = amount.coerceAtMost((STEAM_CAPACITY - steamPressure).coerceAtLeast(0.0))
            steamPressure += accepted
            return accepted
        }

        override fun extractSteam(amount: Double): Double {
            if (amount <= 0.0) return 0.0
            val extracted = amount.coerceAtMost(steamPressure)
            steamPressure -= extracted
            return extracted
        }

        override fun notifyIncomingTemperature(acceptedAmount: Double, sourceTemperatureC: Double) {
            // receiveSteam has already added the accepted steam, so the steam held before it is
            // what remains without it. The mixed temperature is clamped to 0..1200 whatever the
            // source reports.
            steamBaseTemperature = SteamThermodynamics.mixedTemperatureC(
                existingTemperatureC = steamBaseTemperature,
                existingAmount = steamPressure - acceptedAmount,
                incomingTemperatureC = sourceTemperatureC,
                incomingAmount = acceptedAmount,
            ).coerceIn(0.0, 1200.0)
        }
    }

    override val heat: Double get() = currentHeatWeps

    fun getMode(): HeatSteamMode = steamMode

    // This is the temperature shown on goggles and used as the source temperature when steam is
    // turned into heat.
    fun getSteamTemperatureC(): Double = SteamThermodynamics.temperatureAtPressure(steamBaseTemperature, steamPressure)

    fun serverTick(level: ServerLevel, pos: BlockPos, state: BlockState) {
        // The throttle works on game time, so a pass happens at most once every 5 ticks, however
        // often this is called.
        if (level.gameTime - lastWorkTick < WORK_INTERVAL_TICKS) return
        lastWorkTick = level.gameTime

        val heatBefore = currentHeatWeps
        val steamBefore = steamPressure
        val baseTempBefore = steamBaseTemperature

        exchangeSteam(level, pos)
        // The distribution budget is scaled to the interval, giving 64 * 5 = 320 heat per pass.
        HeatNetwork.distribute(level, pos, this, HEAT_TRANSFER_PER_TICK * WORK_INTERVAL_TICKS)
        dissipateToAir()
        evaporateWater(level, pos)
        applyTouchDamage(level, pos)
        // The output goes active at 70% full: for heat that is 0.70 * 2048 ≈ 1434, and for steam
        // it is 0.70 * 256 = 179.2.
        val heatLoad = currentHeatWeps / heatCapacity
        val steamLoad = steamPressure / STEAM_CAPACITY
        LogicNetwork.setActive(level, pos, state, heatLoad >= 0.70 || steamLoad >= 0.70)

        // A pass counts as changed when any of the three values moved by more than 0.001 since the
        // start of this pass.
        val changed = abs(currentHeatWeps - heatBefore) > 0.001 ||
            abs(steamPressure - steamBefore) > 0.001 ||
            abs(steamBaseTemperature - baseTempBefore) > 0.001
        if (changed) {
            // This compares against the last snapshot rather than the last pass, so slow
            // drift still builds up until it crosses 0.01.
            val significantSaveDelta = abs(currentHeatWeps - prevHeatSave) > 0.01 ||
                abs(steamPressure - prevSteamSave) > 0.01 ||
                abs(steamBaseTemperature - prevBaseTempSave) > 0.01
            if (significantSaveDelta) {
                // The snapshot moves at once; a mark or sync that the throttles below skip is
                // still owed and goes out once its window opens.
                prevHeatSave = currentHeatWeps
                prevSteamSave = steamPressure
                prevBaseTempSave = steamBaseTemperature
                lastChangeTick = level.gameTime
            }
        }
        // A save mark happens only when a change was recorded after the last mark, and at most
        // once every 100 ticks.
        if (lastChangeTick > lastSaveMarkTick && level.gameTime - lastSaveMarkTick >= SAVE_MARK_INTERVAL_TICKS) {
            lastSaveMarkTick = level.gameTime
            setChanged()
        }
        // A client sync uses the same rule over a 20-tick window, so clients see values that are
        // at most about a second old.
        if (lastChangeTick > lastClientSyncTick && level.gameTime - lastClientSyncTick >= CLIENT_SYNC_INTERVAL_TICKS) {
            lastClientSyncTick = level.gameTime
            level.sendBlockUpdated(pos, state, state, Block.UPDATE_CLIENTS)
        }
    }

    // The return value is the amount actually taken, so a caller can keep the rest. For example,
    // with 2040 stored, an offer of 20 accepts 8.
    override fun receiveHeat(amount: Double): Double {
        if (amount <= 0.0) return 0.0
        val accepted = amount.coerceAtMost((heatCapacity - currentHeatWeps).coerceAtLeast(0.0))
        currentHeatWeps += accepted
        return accepted
    }

    override fun extractHeat(amount: Double): Double {
        if (amount <= 0.0) return 0.0
        val extracted = amount.coerceAtMost(currentHeatWeps)
        currentHeatWeps -= extracted
        return extracted
    }

    // Every side connects, and every side returns this same node.
    override fun canConnectHeat(side: Direction): Boolean = true
    override fun heatNodeForSide(side: Direction): HeatNode = this

    override fun canConnectSteam(side: Direction): Boolean = true
    override fun steamNodeForSide(side: Direction): SteamNode = steamNode

    // This only marks the block for saving; it does not move lastChangeTick.
    fun toggleMode() {
        steamMode = if (steamMode == HeatSteamMode.STEAM_TO_HEAT) HeatSteamMode.HEAT_TO_STEAM else HeatSteamMode.STEAM_TO_HEAT
        setChanged()
    }

    // player and alternate are ignored. The message names the new mode: "out" for STEAM_TO_HEAT
    // and "in" for HEAT_TO_STEAM.
    override fun configure(player: Player, alternate: Boolean): Component {
        toggleMode()
        return if (steamMode == HeatSteamMode.STEAM_TO_HEAT) {
            Component.translatable("message.pellano.heat_port_mode.out")
        } else {
            Component.translatable("message.pellano.heat_port_mode.in")
        }
    }

    private fun exchangeSteam(level: ServerLevel, pos: BlockPos) {
        // Only the neighbour with the highest pressure is used. On a tie, maxByOrNull keeps the
        // first one in Direction.entries order.
        val source = Direction.entries
            .mapNotNull { SteamNetwork.neighboringNode(level, pos, it) }
            .maxByOrNull { it.pressure }

        if (source != null) {
            val pressureBefore = steamPressure
            if (source.pressure > steamPressure) {
                // This pulls half the pressure gap, capped at 16. A source at 40 against 10 here
                // gives 15; a source at 100 against 0 gives 16.
                val pull = minOf(16.0, (source.pressure - steamPressure) * 0.5)
                val extracted = source.extractSteam(pull)
                val accepted = steamNode.receiveSteam(extracted)
                if (accepted > 0.0) {
                    steamNode.notifyIncomingTemperature(accepted, source.steamTemperatureC)
                }
                // Steam that does not fit here goes back to the source, so the total is kept.
                if (accepted < extracted) {
                    source.receiveSteam(extracted - accepted)
                }
            }

            if (steamMode == HeatSteamMode.STEAM_TO_HEAT) {
                val convertRate = if (advanced) ADVANCED_STEAM_TO_HEAT_PER_SECOND else MAX_STEAM_TO_HEAT_PER_SECOND
                // The per-second rate is split into twentieths: each pass converts up to 0.4
                // steam, or 1.6 when advanced.
                val convert = minOf(steamPressure, convertRate / 20.0)
                if (convert > 0.0) {
                    // The temperature is read before the steam is taken out, so it reflects the
                    // pressure at the start of the conversion.
                    val sourceTemp = getSteamTemperatureC().coerceAtLeast(0.0)
                    steamNode.extractSteam(convert)
                    if (advanced) {
                        // Example: converting 1.6 steam at 150 °C gives 1.6 * 20 * 1.5 * 0.6 =
                        // 28.8 heat, which receiveHeat clamps to the free space. The base
                        // temperature then moves 60% of the way toward 100, so 200 becomes 140.
                        val recoveredHeat = convert * 20.0 * (sourceTemp / 100.0) * ADVANCED_STEAM_HEAT_RECOVERY
                        receiveHeat(recoveredHeat)
                        steamBaseTemperature = (100.0 + (steamBaseTemperature - 100.0) * 0.4).coerceAtLeast(20.0)
                    } else {
                        // Example: 0.4 steam at 150 °C gives 0.4 * 20 * 1.5 = 12 heat, and the
                        // base temperature drops by 0.1.
                        currentHeatWeps = (currentHeatWeps + convert * 20.0 * (sourceTemp / 100.0)).coerceAtMost(heatCapacity)
                        steamBaseTemperature = (steamBaseTemperature - convert * 0.25).coerceAtLeast(20.0)
                    }
                }
            } else {
                val transferRate = if (advanced) ADVANCED_HEAT_TO_STEAM_PER_SECOND else MAX_HEAT_TO_STEAM_PER_SECOND
                val transfer = minOf(currentHeatWeps, transferRate / 20.0)
                // Heat is only put into steam that is already there; with no steam, the heat stays
                // stored.
                if (transfer > 0.0 && steamPressure > 0.0) {
                    currentHeatWeps -= transfer
                    val effectiveHeat = if (advanced) {
                        transfer * ADVANCED_HEAT_INJECTION_EFFICIENCY
                    } else {
                        transfer
                    }
                    // The rise is inversely proportional to the pressure, which counts as at least
                    // 1. For example, 0.4 heat into 50 steam adds 0.4 * 2000 / 50 = 16 degrees.
                    val tempBonus = (effectiveHeat * 20.0 * 100.0) / steamPressure.coerceAtLeast(1.0)
                    val tempCap = if (advanced) 1600.0 else 1200.0
                    steamBaseTemperature = (steamBaseTemperature + tempBonus).coerceAtMost(tempCap)
                }
            }

            val pressureAfter = steamPressure
            // Any net pressure loss during this step also cools the steam, with a floor of -120.
            if (pressureAfter < pressureBefore) {
                steamBaseTemperature = (steamBaseTemperature - SteamThermodynamics.coolingFromPressureDrop(pressureBefore, pressureAfter))
                    .coerceAtLeast(-120.0)
            }
        } else if (steamPressure > 0.0) {
            // No neighbouring steam source: the stored steam slowly vents and cools.
            val leak = minOf(steamPressure, 1.0)
            steamPressure -= leak
            steamBaseTemperature = (steamBaseTemperature - 0.35).coerceAtLeast(20.0)
        }
    }

    private fun dissipateToAir() {
        // Loss is a flat 0.05 plus 1% of the stored heat, so 1000 heat drops to 989.95 in one
        // pass.
        val loadLoss = currentHeatWeps * PASSIVE_LOSS_FACTOR
        currentHeatWeps = max(0.0, currentHeatWeps - BASE_LOSS_PER_PASS - loadLoss)
    }

    private fun evaporateWater(level: ServerLevel, pos: BlockPos) {
        // Each water block costs 20 heat, so 45 heat can clear at most 2 blocks.
        val affordableBlocks = currentHeatWeps / 20.0
        if (affordableBlocks < 0.1) return

        val maxUnits = floor(affordableBlocks).toInt().coerceAtLeast(0)
        if (maxUnits <= 0) return

        val candidates = mutableListOf<BlockPos>()
        // Only the 3x3 layer directly above is scanned. The size check runs before every
        // candidate, so the count never goes past maxUnits.
        val topY = pos.above().y
        for (dx in -1..1) {
            for (dz in -1..1) {
                if (candidates.size >= maxUnits) break
                val candidate = BlockPos(pos.x + dx, topY, pos.z + dz)
                val fluidState: FluidState = level.getFluidState(candidate)
                // Any block whose fluid state is water matches, and the whole block is replaced
                // with air.
                if (fluidState.`is`(FluidTags.WATER)) {
                    candidates.add(candidate)
                }
            }
        }
        if (candidates.isEmpty()) return

        candidates.forEach { candidate ->
            level.setBlock(candidate, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL)
            level.levelEvent(1501, candidate, 0)
        }

        // Heat is charged only for the blocks actually cleared.
        val usedHeat = candidates.size.toDouble() * 20.0
        currentHeatWeps = max(0.0, currentHeatWeps - usedHeat)
        level.playSound(null, pos, SoundEvents.FIRE_EXTINGUISH, SoundSource.BLOCKS, 0.5f, 1.2f)
    }

    private fun applyTouchDamage(level: ServerLevel, pos: BlockPos) {
        if (currentHeatWeps <= 8.0) return

        // Damage is heat / 128, clamped to 1..8. For example, 512 heat deals 4, and anything at or
        // above 1024 deals 8.
        val damage = (currentHeatWeps / 128.0).toFloat().coerceIn(1.0f, 8.0f)
        // Covers this block's own cube and a thin slab above it, so what stands on the port is hurt.
        val touchBox = AABB(pos.x.toDouble(), pos.y.toDouble(), pos.z.toDouble(), pos.x + 1.0, pos.y + 1.45, pos.z + 1.0)
        val source = level.damageSources().hotFloor()
        // A null entity filter means every entity in the box is hit, players included.
        level.getEntities(null, touchBox).forEach { entity ->
            entity.hurt(source, damage)
        }
    }

    override fun loadAdditional(tag: CompoundTag, registries: HolderLookup.Provider) {
        super.loadAdditional(tag, registries)
        // Each stored value is clamped on load. Vanilla getDouble gives 0.0 for a missing key, so
        // an absent base temperature loads as 0 rather than 100.
        currentHeatWeps = tag.getDouble("Heat").coerceIn(0.0, heatCapacity)
        steamPressure = tag.getDouble("SteamPressure").coerceIn(0.0, STEAM_CAPACITY)
        steamBaseTemperature = tag.getDouble("SteamBaseTemperature").coerceIn(-120.0, 1600.0)
        // A missing key or an out-of-range ordinal falls back to STEAM_TO_HEAT.
        steamMode = HeatSteamMode.entries.getOrElse(tag.getInt("SteamMode")) { HeatSteamMode.STEAM_TO_HEAT }
    }

    override fun saveAdditional(tag: CompoundTag, registries: HolderLookup.Provider) {
        super.saveAdditional(tag, registries)
        // These keys must stay the same as those read in loadAdditional.
        tag.putDouble("Heat", currentHeatWeps)
        tag.putDouble("SteamPressure", steamPressure)
        tag.putDouble("SteamBaseTemperature", steamBaseTemperature)
        tag.putInt("SteamMode", steamMode.ordinal)
    }

    override fun getUpdatePacket(): ClientboundBlockEntityDataPacket = ClientboundBlockEntityDataPacket.create(this)

    // The client gets the same fields as a save, which is what the goggle tooltip reads.
    override fun getUpdateTag(registries: HolderLookup.Provider): CompoundTag = CompoundTag().also {
        saveAdditional(it, registries)
    }

    // Each 256 heat is worth one level, capped at 2, and a full steam store adds up to 0.25 more.
    // For example, 384 heat and 128 steam give 1.5 + 0.125 = 1.625.
    fun boilerHeatLevel(): Float {
        val heatLevel = (currentHeatWeps / HEAT_PER_BOILER_LEVEL).toFloat().coerceIn(0.0f, 2.0f)
        val steamAssist = ((steamPressure / STEAM_CAPACITY) * 0.25).toFloat().coerceAtMost(0.25f)
        return (heatLevel + steamAssist).coerceAtMost(2.0f)
    }

    // This returns true so the lines added here are shown.
    override fun addToGoggleTooltip(tooltip: MutableList<Component>, isPlayerSneaking: Boolean): Boolean {
        val modeKey = if (steamMode == HeatSteamMode.STEAM_TO_HEAT) {
            "goggles.pellano.heat_output_port.mode.steam_to_heat"
        } else {
            "goggles.pellano.heat_output_port.mode.heat_to_steam"
        }
        tooltip.add(Component.translatable("goggles.pellano.heat_output_port.heat", "%.1f".format(currentHeatWeps)))
        tooltip.add(Component.translatable("goggles.pellano.heat_output_port.steam", "%.2f".format(steamPressure)))
        tooltip.add(Component.translatable("goggles.pellano.heat_output_port.steam_temp", "%.1f".format(getSteamTemperatureC())))
        tooltip.add(Component.translatable("goggles.pellano.heat_output_port.mode", Component.translatable(modeKey)))
        return true
    }

    // The rate constants are per second, and exchangeSteam divides them by 20 for each pass.
    companion object {
        private const val BASE_LOSS_PER_PASS = 0.05
        private const val PASSIVE_LOSS_FACTOR = 0.01
        private const val STEAM_CAPACITY = 256.0
        private const val MAX_STEAM_TO_HEAT_PER_SECOND = 8.0
        private const val MAX_HEAT_TO_STEAM_PER_SECOND = 8.0
        private const val ADVANCED_STEAM_TO_HEAT_PER_SECOND = 32.0
        private const val ADVANCED_HEAT_TO_STEAM_PER_SECOND = 32.0
        private const val ADVANCED_STEAM_HEAT_RECOVERY = 0.60
        private const val ADVANCED_HEAT_INJECTION_EFFICIENCY = 0.95
        private const val HEAT_TRANSFER_PER_TICK = 64.0
        private const val CLIENT_SYNC_INTERVAL_TICKS = 20L
        private const val WORK_INTERVAL_TICKS = 5L
        private const val SAVE_MARK_INTERVAL_TICKS = 100L
        private const val HEAT_PER_BOILER_LEVEL = 256.0
    }
}
