/*
 * Holds one pipe's heat, which drains a little each server tick, is shared with neighbours through
 * HeatNetwork, and makes connected overheated pipes burst. serverTick runs in a fixed order: it
 * drains heat, balances it, checks for overheating and then copies the active, material and
 * premium values into the block state. It then marks the entity for saving and syncs clients, both
 * rate-limited. receiveHeat and extractHeat are the HeatNode side, and they keep heat between zero
 * and heatCapacity. Material and premium change only through applyMaterial and setPremium, and
 * they persist by enum ordinal in NBT, item data and the client update tag.
 */
package com.pellano.blockentity

import com.pellano.block.HeatPipeBlock
import com.pellano.block.HeatPipeMaterial
import com.pellano.heat.HeatNetwork
import com.pellano.heat.HeatNode
import com.pellano.registry.AeroRegistries
import com.pellano.util.ThermalHazards
import com.simibubi.create.api.equipment.goggles.IHaveGoggleInformation

import java.util.ArrayDeque

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

import net.minecraft.ChatFormatting
import net.minecraft.core.BlockPos
import net.minecraft.core.Direction
import net.minecraft.core.HolderLookup
import net.minecraft.nbt.CompoundTag
import net.minecraft.network.chat.Component
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.level.Level
import net.minecraft.world.level.block.Block
import net.minecraft.world.level.block.entity.BlockEntity
import net.minecraft.world.level.block.state.BlockState

class HeatPipeBlockEntity(
    pos: BlockPos,
    state: BlockState,
) : BlockEntity(AeroRegistries.HEAT_PIPE_ENTITY.get(), pos, state), HeatNode, IHaveGoggleInformation {
    var material: HeatPipeMaterial = HeatPipeMaterial.COPPER
        private set
    var premium: Boolean = false
        private set

    var isOverheated: Boolean = false
        private set

    var active: Boolean = false
        private set

    override var heat: Double = 0.0
        private set

    /**
     * Capacity is 25% above maxHeat, so a pipe can hold heat past its overheat line: with maxHeat
     * 100, capacity is 125 and anything above 100 starts the cascade.
     */
    override val heatCapacity: Double
        get() = material.maxHeat * 1.25

    /**
     * Heat lost per tick, where a higher retention factor means slower loss: a non-premium pipe
     * with factor 2 loses 0.75 / 2 = 0.375 per tick.
     */
    private val dissipationRate: Double
        get() {
            val base = if (premium) 0.125 else 0.75
            val tierFactor = material.heatRetentionFactor
            return base / tierFactor
        }

    /**
     * Both tick references start at 0, so the first qualifying change after loading passes its
     * interval check at once.
     */
    private var prevHeatSave: Double = 0.0
    private var prevHeatSync: Double = 0.0
    private var lastClientSyncTick: Long = 0L
    private var lastSaveMarkTick: Long = 0L

    fun serverTick(
        level: ServerLevel,
        pos: BlockPos,
        state: BlockState,
    ) {
        // The flags are captured before any change so that flips can be detected near the end of
        // the tick.
        val wasOverheated = isOverheated
        val wasActive = active

        heat = max(0.0, heat - dissipationRate)
        // With an interval of 1, every value mod 1 is 0, so balancing runs every tick; the budget
        // scales with the interval, which keeps throughput per tick the same.
        if ((level.gameTime + pos.asLong()) % BALANCE_INTERVAL_TICKS == 0L) {
            HeatNetwork.distribute(
                level,
                pos,
                this,
                material.thermalConductivityWeps * BALANCE_INTERVAL_TICKS,
            )
        }

        val overheatingThreshold = material.maxHeat
        isOverheated = heat > overheatingThreshold
        ThermalHazards.apply(level, pos, heat)
        // The cascade always removes this pipe too, because its heat is above maxHeat, so the
        // block-state and sync steps are skipped.
        if (isOverheated) {
            triggerOverheatCascade(level, pos)
            return
        }
        active = heat > 0.1
        // The state changes are collected and written with one setBlock call, and only when
        // something differs, so an idle pipe causes no block updates.
        var nextState = state
        if (nextState.getValue(HeatPipeBlock.ACTIVE) != active) {
            nextState = nextState.setValue(HeatPipeBlock.ACTIVE, active)
        }
        if (nextState.getValue(HeatPipeBlock.MATERIAL) != material) {
            nextState = nextState.setValue(HeatPipeBlock.MATERIAL, material)
        }
        if (nextState.getValue(HeatPipeBlock.PREMIUM) != premium) {
            nextState = nextState.setValue(HeatPipeBlock.PREMIUM, premium)
        }
        if (nextState != state) {
            level.setBlock(pos, nextState, Block.UPDATE_ALL)
        }
        // Saving is marked at most every 100 ticks and clients are synced at most every 20 ticks.
        // Only heat changes larger than 0.5 since the last mark or sync, or flips of the overheated
        // or active flags, count as a change; each reference moves only when its mark or sync goes
        // out, so a change made while a window is shut goes out once it opens.
        val flipped = isOverheated != wasOverheated || active != wasActive
        val changed = abs(heat - prevHeatSave) > 0.5 || flipped
        if (changed) {
            // For example, after a mark at tick 1000, the next mark can happen at tick 1100 at the
            // earliest.
            if (level.gameTime - lastSaveMarkTick >= SAVE_MARK_INTERVAL_TICKS) {
                prevHeatSave = heat
                lastSaveMarkTick = level.gameTime
                setChanged()
            }
        }
        if ((abs(heat - prevHeatSync) > 0.5 || flipped) && level.gameTime - lastClientSyncTick >= CLIENT_SYNC_INTERVAL_TICKS) {
            prevHeatSync = heat
            lastClientSyncTick = level.gameTime
            // The old and new states are the same, so this only pushes the block-entity data from
            // getUpdatePacket to clients.
            level.sendBlockUpdated(pos, nextState, nextState, Block.UPDATE_CLIENTS)
        }
    }

    override fun receiveHeat(amount: Double): Double {
        // The return value is the amount actually taken, so the caller can see what is left over.
        if (amount <= 0.0) return 0.0
        // For example, with heat 120, capacity 125 and an offer of 10, only 5 is accepted; if heat
        // already exceeds capacity, the limit clamps to 0.
        val accepted = min(amount, (heatCapacity - heat).coerceAtLeast(0.0))
        heat += accepted
        return accepted
    }

    override fun extractHeat(amount: Double): Double {
        // For example, with heat 3 and a request of 5, it returns 3 and heat becomes 0.
        val extracted = min(amount, heat)
        heat -= extracted
        return extracted
    }

    /**
     * Only the field changes here; the next serverTick copies the new material into the block
     * state.
     */
    fun applyMaterial(newMaterial: HeatPipeMaterial) {
        if (newMaterial == material) return
        material = newMaterial
        setChanged()
        (level as? ServerLevel)?.sendBlockUpdated(
            worldPosition,
            blockState,
            blockState,
            Block.UPDATE_ALL,
        )
    }

    fun setPremium(value: Boolean) {
        if (premium == value) return
        premium = value
        setChanged()
        (level as? ServerLevel)?.sendBlockUpdated(
            worldPosition,
            blockState,
            blockState,
            Block.UPDATE_ALL,
        )
    }

    // Breadth-first walk: every overheated pipe is removed with a small explosion
    // and its neighbours are checked in turn.
    private fun triggerOverheatCascade(
        level: ServerLevel,
        origin: BlockPos,
    ) {
        // A position is marked visited when it is queued, so each position is queued only once,
        // even if several burst pipes touch it.
        val queue: ArrayDeque<BlockPos> = ArrayDeque()
        val visited = HashSet<BlockPos>()
        queue.add(origin)
        visited.add(origin)

        while (queue.isNotEmpty()) {
            val current = queue.removeFirst()
            // Non-pipe blocks and pipes at or below maxHeat are skipped and not expanded, so the
            // cascade spreads only through touching overheated pipes.
            val pipe = level.getBlockEntity(current) as? HeatPipeBlockEntity ?: continue
            if (pipe.heat <= pipe.material.maxHeat) continue

            for (direction in Direction.entries) {
                val next = current.relative(direction)
                if (visited.add(next)) {
                    queue.add(next)
                }
            }

            pipe.heat = 0.0
            level.removeBlock(current, false)
            // ExplosionInteraction.NONE leaves nearby blocks unharmed, so pipes are destroyed only
            // by the explicit removeBlock calls.
            level.explode(
                null,
                current.x + 0.5,
                current.y + 0.5,
                current.z + 0.5,
                0.35f,
                Level.ExplosionInteraction.NONE,
            )
        }
    }

    /**
     * Returning true tells the goggle overlay to show these lines.
     */
    override fun addToGoggleTooltip(
        tooltip: MutableList<Component>,
        isPlayerSneaking: Boolean,
    ): Boolean {
        tooltip.add(
            Component.translatable(
                "goggles.pellano.heat_pipe.material",
                Component.literal(material.serializedName),
            ),
        )
        tooltip.add(
            Component.translatable(
                "goggles.pellano.heat_pipe.heat",
                String.format("%.2f", heat),
                String.format("%.0f", heatCapacity),
            ),
        )
        if (premium) {
            tooltip.add(Component.translatable("goggles.pellano.heat_pipe.premium"))
        }
        if (isOverheated) {
            tooltip.add(Component.literal("OVERHEATED").withStyle(ChatFormatting.RED))
        }
        // Multiplying by 20 turns loss per tick into loss per second at 20 ticks per second, so
        // 0.375 is shown as 7.500.
        tooltip.add(
            Component.translatable(
                "goggles.pellano.heat_pipe.dissipation",
                String.format("%.3f", dissipationRate * 20.0),
            ),
        )
        return true
    }

    override fun loadAdditional(
        tag: CompoundTag,
        registries: HolderLookup.Provider,
    ) {
        super.loadAdditional(tag, registries)
        // A missing key reads as 0, so an untagged pipe loads as the first material with no heat.
        heat = tag.getDouble("Heat").coerceAtLeast(0.0)
        // The index is clamped so that an out-of-range ordinal maps to the nearest material;
        // reordering HeatPipeMaterial changes how saved pipes load.
        val matIdx = tag.getInt("Material").coerceIn(0, HeatPipeMaterial.entries.size - 1)
        material = HeatPipeMaterial.entries[matIdx]
        premium = tag.getBoolean("Premium")
        // active is not stored; serverTick works it out again from heat on its next run.
        isOverheated = tag.getBoolean("Overheated")
    }

    override fun saveAdditional(
        tag: CompoundTag,
        registries: HolderLookup.Provider,
    ) {
        super.saveAdditional(tag, registries)
        tag.putDouble("Heat", heat)
        tag.putInt("Material", material.ordinal)
        tag.putBoolean("Premium", premium)
        tag.putBoolean("Overheated", isOverheated)
    }

    /**
     * Only material and premium are included, so a pipe kept as an item loses its heat and
     * overheated flag.
     */
    fun getItemData(): CompoundTag {
        val tag = CompoundTag()
        tag.putInt("Material", material.ordinal)
        tag.putBoolean("Premium", premium)
        return tag
    }

    override fun getUpdatePacket(): ClientboundBlockEntityDataPacket {
        return ClientboundBlockEntityDataPacket.create(this)
    }

    /**
     * This reuses saveAdditional, so clients receive heat, material, premium and the overheated
     * flag.
     */
    override fun getUpdateTag(registries: HolderLookup.Provider): CompoundTag {
        val tag = CompoundTag()
        saveAdditional(tag, registries)
        return tag
    }

    companion object {
        /**
         * Raising BALANCE_INTERVAL_TICKS makes pipes balance on different ticks, staggered by
         * position, each moving a larger budget.
         */
        private const val BALANCE_INTERVAL_TICKS = 1L
        private const val CLIENT_SYNC_INTERVAL_TICKS = 20L
        private const val SAVE_MARK_INTERVAL_TICKS = 100L
    }

}
