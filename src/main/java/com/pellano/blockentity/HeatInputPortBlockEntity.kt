/*
 * Each server tick the port samples nearby blocks for a heat level, keeps the higher of that and
 * its store, and pushes up to 64 heat per side into neighboring heat nodes, taking back what they
 * refuse. The store, capped at 1024, is the same value behind outputNode, the only node
 * heatNodeForSide hands out. At 70% full the block is set active in the logic network. Changes are
 * saved and sent to clients in throttled updates, and the goggle tooltip reads the synced value.
 */
package com.pellano.blockentity

import com.pellano.heat.HeatConnectable
import com.pellano.heat.HeatNetwork
import com.pellano.heat.HeatNode
import com.pellano.heat.SidedHeatNodeProvider
import com.pellano.logic.LogicNetwork
import com.pellano.registry.AeroRegistries
import com.simibubi.create.api.equipment.goggles.IHaveGoggleInformation
import com.simibubi.create.content.processing.burner.BlazeBurnerBlock
import net.minecraft.core.BlockPos
import net.minecraft.core.Direction
import net.minecraft.core.HolderLookup
import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.nbt.CompoundTag
import net.minecraft.network.chat.Component
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.level.block.Block
import net.minecraft.world.level.block.Blocks
import net.minecraft.world.level.block.DirectionalBlock
import net.minecraft.world.level.block.entity.BlockEntity
import net.minecraft.world.level.block.state.BlockState
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

class HeatInputPortBlockEntity(
    pos: BlockPos,
    state: BlockState,
) : BlockEntity(AeroRegistries.HEAT_INPUT_PORT_ENTITY.get(), pos, state), HeatConnectable, SidedHeatNodeProvider, IHaveGoggleInformation {
    private var storedHeat: Double = 0.0
    private var prevHeat: Double = 0.0
    private var lastClientSyncTick = 0L
    /**
     * The node only gives heat out: receiveHeat accepts nothing, and extractHeat treats negative
     * requests as zero and never takes more than is stored, so a request of 100 with 40 stored
     * returns 40 and leaves 0.
     */
    private val outputNode: HeatNode = object : HeatNode {
        override val heat: Double get() = storedHeat
        override val heatCapacity: Double get() = HEAT_CAPACITY
        override fun receiveHeat(amount: Double): Double = 0.0
        override fun extractHeat(amount: Double): Double {
            val extracted = min(amount.coerceAtLeast(0.0), storedHeat)
            storedHeat -= extracted
            return extracted
        }
    }

    fun serverTick(level: ServerLevel, pos: BlockPos, state: BlockState) {
        val generated = sampleHeat(level, pos)
        // Sampling does not add to the store: stored 30 next to lava (64) becomes 64, while stored
        // 200 stays 200, so heat only falls through extraction.
        storedHeat = max(storedHeat, generated).coerceIn(0.0, HEAT_CAPACITY)

        for (direction in Direction.values()) {
            val node = HeatNetwork.neighboringNode(level, pos, direction) ?: continue
            // The empty check comes after the node lookup, so the loop stops at the first side
            // that has a node once nothing is left.
            if (storedHeat <= 0.0) break
            val request = min(MAX_OUTPUT_PER_TICK, storedHeat)
            val extracted = outputNode.extractHeat(request)
            val accepted = node.receiveHeat(extracted)
            // Whatever the neighbor refuses goes back into the store, capped at capacity; 64
            // extracted with 20 accepted returns 44.
            if (accepted < extracted) {
                storedHeat = (storedHeat + extracted - accepted).coerceAtMost(HEAT_CAPACITY)
            }
        }

        // With a capacity of 1024 this means at least 716.8 stored heat.
        val active = storedHeat / HEAT_CAPACITY >= 0.7
        LogicNetwork.setActive(level, pos, state, active)

        // Marks the block dirty only when heat has moved more than 0.01 since the last client
        // update, so small drift does not trigger saves.
        if (abs(storedHeat - prevHeat) > 0.01) {
            setChanged()
            // Client updates go out at most once every CLIENT_SYNC_INTERVAL_TICKS; prevHeat moves
            // only with them, so a change inside the window is sent once it ends.
            if (level.gameTime - lastClientSyncTick >= CLIENT_SYNC_INTERVAL_TICKS) {
                prevHeat = storedHeat
                lastClientSyncTick = level.gameTime
                level.sendBlockUpdated(pos, state, state, Block.UPDATE_CLIENTS)
            }
        }
    }

    override fun canConnectHeat(side: Direction): Boolean = true

    override fun heatNodeForSide(side: Direction): HeatNode? {
        if (!canConnectHeat(side)) return null
        return outputNode
    }

    private fun sampleHeat(level: ServerLevel, pos: BlockPos): Double {
        var best = 0.0

        // Covers below, above, each of the six neighbors and the block under each; UP and DOWN
        // repeat positions and UP's lower block is the port itself, which cannot change the
        // maximum.
        val samples = mutableListOf(pos.below(), pos.above())
        Direction.values().forEach { dir ->
            samples += pos.relative(dir)
            samples += pos.relative(dir).below()
        }

        for (samplePos in samples) {
            val blockState = level.getBlockState(samplePos)
            best = max(best, directHeatFromBlock(blockState))
        }

        // One-hop heat pull from adjacent fan blowing into this block.
        Direction.values().forEach { dir ->
            val fanPos = pos.relative(dir)
            val fanState = level.getBlockState(fanPos)
            val path = BuiltInRegistries.BLOCK.getKey(fanState.block).path
            // Any block whose registry path contains this text counts as a fan, whatever its
            // namespace.
            if (!path.contains("encased_fan")) return@forEach
            if (!fanState.hasProperty(DirectionalBlock.FACING)) return@forEach
            val facing = fanState.getValue(DirectionalBlock.FACING)
            // A fan counts only when its FACING points at the port; the block behind it then gives
            // 80% of its heat, so lava behind a fan yields 51.2.
            if (fanPos.relative(facing) == pos) {
                val mediumPos = fanPos.relative(facing.opposite)
                val mediumHeat = directHeatFromBlock(level.getBlockState(mediumPos))
                best = max(best, mediumHeat * 0.8)
            }
        }

        return best
    }

    private fun directHeatFromBlock(state: BlockState): Double {
        if (state.block is BlazeBurnerBlock) {
            // A missing or unreadable HEAT_LEVEL gives ordinal 0, so any burner yields at least
            // 24; ordinals 1 and 2 both give 52.
            val heatLevel = runCatching { state.getValue(BlazeBurnerBlock.HEAT_LEVEL).ordinal }.getOrDefault(0)
            return when {
                heatLevel >= 4 -> 128.0
                heatLevel >= 3 -> 96.0
                heatLevel >= 1 -> 52.0
                else -> 24.0
            }
        }

        if (state.block == Blocks.CAMPFIRE || state.block == Blocks.SOUL_CAMPFIRE) return 28.0
        if (state.block == Blocks.MAGMA_BLOCK || state.block == Blocks.LAVA_CAULDRON) return 48.0
        if (state.block == Blocks.LAVA || state.block == Blocks.FIRE || state.block == Blocks.SOUL_FIRE) return 64.0

        return 0.0
    }

    override fun loadAdditional(tag: CompoundTag, registries: HolderLookup.Provider) {
        super.loadAdditional(tag, registries)
        // Clamping keeps a saved value inside 0 to capacity.
        storedHeat = tag.getDouble("Heat").coerceIn(0.0, HEAT_CAPACITY)
    }

    override fun saveAdditional(tag: CompoundTag, registries: HolderLookup.Provider) {
        super.saveAdditional(tag, registries)
        tag.putDouble("Heat", storedHeat)
    }

    override fun addToGoggleTooltip(tooltip: MutableList<Component>, isPlayerSneaking: Boolean): Boolean {
        // On the client this shows the value from the last update tag, formatted to one decimal.
        tooltip.add(Component.translatable("goggles.pellano.heat_input_port.heat", String.format("%.1f", storedHeat)))
        return true
    }

    override fun getUpdatePacket(): ClientboundBlockEntityDataPacket = ClientboundBlockEntityDataPacket.create(this)
    /**
     * The client tag carries the save, so the goggle tooltip shows what the server holds.
     */
    override fun getUpdateTag(registries: HolderLookup.Provider): CompoundTag = CompoundTag().also { saveAdditional(it, registries) }

    companion object {
        private const val HEAT_CAPACITY = 1024.0
        private const val MAX_OUTPUT_PER_TICK = 64.0
        /**
         * Minimum number of game ticks between client updates.
         */
        private const val CLIENT_SYNC_INTERVAL_TICKS = 20L
    }
}
