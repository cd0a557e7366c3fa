/*
 * Drives a logic wire: every few server ticks it walks the group of connected wires, takes the
 * strongest circuit input found around them, and outputs that level capped by a per-wire limit.
 * serverTick owns the flow: it either scans or reuses the last input, recomputes the output,
 * notifies neighbours and refreshes the network's active flag, then throttles client syncs. The
 * limit changes through setOutputLimit, configure or the menu built in createMenu, which is handed
 * this entity. The saved tag also goes to clients, so the goggle tooltip and menu show server
 * values.
 */
package com.pellano.blockentity

import com.pellano.logic.ConfigurableBlockEntity
import com.pellano.logic.LogicLevel
import com.pellano.logic.LogicNetwork
import com.pellano.logic.LogicNode
import com.pellano.menu.LogicWireMenu
import com.pellano.registry.AeroRegistries
import com.simibubi.create.api.equipment.goggles.IHaveGoggleInformation
import java.util.ArrayDeque
import java.util.HashSet
import kotlin.math.max
import net.minecraft.core.BlockPos
import net.minecraft.core.Direction
import net.minecraft.core.HolderLookup
import net.minecraft.nbt.CompoundTag
import net.minecraft.network.chat.Component
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.MenuProvider
import net.minecraft.world.entity.player.Inventory
import net.minecraft.world.entity.player.Player
import net.minecraft.world.inventory.AbstractContainerMenu
import net.minecraft.world.inventory.ContainerLevelAccess
import net.minecraft.world.level.block.Block
import net.minecraft.world.level.block.entity.BlockEntity
import net.minecraft.world.level.block.state.BlockState

class LogicWireBlockEntity(pos: BlockPos, state: BlockState) :
    BlockEntity(AeroRegistries.LOGIC_WIRE_ENTITY.get(), pos, state),
    LogicNode,
    ConfigurableBlockEntity,
    MenuProvider,
    IHaveGoggleInformation {

    /**
     * Last input level gathered from the wire network; on ticks without a scan it is reused as the
     * incoming value.
     */
    private var inputValue = 0
    private var outputValue = 0
    /**
     * Cap on the output, kept in 1..LogicLevel.MAX: setOutputLimit and loadAdditional clamp,
     * configure wraps around.
     */
    private var outputLimit = LogicLevel.MAX
    private var lastScanTick = -1L
    private var lastStoredInput = -1
    /**
     * Input, output and limit last sent to clients; lists compare by value, so a change in any one
     * of the three triggers a resync.
     */
    private var syncedReadout = emptyList<Int>()
    private var lastClientSyncTick = 0L

    fun serverTick(level: ServerLevel, pos: BlockPos, state: BlockState) {
        // The connected wire network is only rescanned every few ticks.
        val shouldScan = level.gameTime - lastScanTick >= SCAN_INTERVAL_TICKS
        // Between scans the stored input is reused, so with SCAN_INTERVAL_TICKS of 5 an input
        // change can take up to five ticks to be seen.
        val incoming = if (shouldScan) {
            lastScanTick = level.gameTime
            readIncomingLevel(level, pos)
        } else {
            inputValue
        }
        // lastStoredInput only skips repeat values; inputValue is written and marked dirty only
        // when the new level differs from it.
        if (incoming != lastStoredInput) {
            lastStoredInput = incoming
            if (incoming != inputValue) {
                inputValue = incoming
                setChanged()
            }
        }

        // The output follows the input but never exceeds the limit: with a limit of 4, an incoming
        // 9 gives 4, an incoming 2 gives 2, and 0 stays 0.
        val next = incoming.coerceIn(0, outputLimit)
        // Neighbours are only notified when the output changes, so a steady wire causes no block
        // updates each tick.
        if (next != outputValue) {
            outputValue = next
            setChanged()
            level.updateNeighborsAt(pos, state.block)
        }

        LogicNetwork.setActive(level, pos, state, next > 0)
        // Clients get the input, output and limit the goggles show when one changes, at most once
        // every CLIENT_SYNC_INTERVAL_TICKS.
        val readout = listOf(inputValue, outputValue, outputLimit)
        // Example: a change found at tick 100 after a sync at tick 98 is held until tick 103, and
        // the values current at that tick are sent.
        if (readout != syncedReadout && level.gameTime - lastClientSyncTick >= CLIENT_SYNC_INTERVAL_TICKS) {
            syncedReadout = readout
            lastClientSyncTick = level.gameTime
            level.sendBlockUpdated(pos, state, state, Block.UPDATE_CLIENTS)
        }
    }

    override fun logicOutputLevel(side: Direction): Int = LogicLevel.clamp(outputValue)

    val inputLevel: Int
        get() = inputValue

    val outputLevel: Int
        get() = outputValue

    fun setOutputLimit(value: Int) {
        // Out-of-range requests are clamped rather than rejected, so 0 or a negative value sets
        // the limit to 1.
        val clamped = value.coerceIn(1, LogicLevel.MAX)
        if (clamped == outputLimit) {
            return
        }
        // The output itself is recalculated against the new limit on the next serverTick, which
        // also pushes the new limit to clients.
        outputLimit = clamped
        (level as? ServerLevel)?.updateNeighborsAt(blockPos, blockState.block)
        setChanged()
    }

    val limit: Int
        get() = outputLimit

    override fun configure(player: Player, alternate: Boolean): Component {
        // Steps the limit by one and wraps at both ends: down from 1 gives LogicLevel.MAX, up from
        // LogicLevel.MAX gives 1.
        outputLimit += if (alternate) -1 else 1
        if (outputLimit < 1) {
            outputLimit = LogicLevel.MAX
        }
        if (outputLimit > LogicLevel.MAX) {
            outputLimit = 1
        }
        // Unlike setOutputLimit this does not notify neighbours; the output and clients catch up
        // on the next serverTick.
        setChanged()
        return Component.translatable("message.pellano.logic_limit", outputLimit)
    }

    override fun getDisplayName(): Component = Component.translatable("screen.pellano.logic_wire")

    override fun createMenu(containerId: Int, playerInventory: Inventory, player: Player): AbstractContainerMenu =
        LogicWireMenu(containerId, playerInventory, ContainerLevelAccess.create(player.level(), blockPos), this)

    // Breadth-first walk over connected wires, taking the strongest input seen at any non-wire neighbour.
    private fun readIncomingLevel(level: ServerLevel, sourcePos: BlockPos): Int {
        val queue = ArrayDeque<BlockPos>()
        val visited = HashSet<BlockPos>()
        queue.add(sourcePos)
        visited.add(sourcePos)
        var best = 0

        // The walk ends once 128 positions are in visited, counting ones still queued, so wires
        // past that count are never read and a larger network reports the best input from the part
        // reached.
        while (queue.isNotEmpty() && visited.size < MAX_SCAN_WIRES) {
            val pos = queue.removeFirst()
            for (side in Direction.values()) {
                val neighborPos = pos.relative(side)
                val neighbor = level.getBlockEntity(neighborPos)
                // Wire neighbours are only enqueued, never read as inputs, so wires do not feed
                // each other's outputs back into the scan; every other neighbour is asked for its
                // circuit input on that side.
                if (neighbor is LogicWireBlockEntity) {
                    if (visited.add(neighborPos)) {
                        queue.add(neighborPos)
                    }
                } else {
                    best = max(best, LogicNetwork.readCircuitInput(level, pos, side))
                }
            }
        }

        return best
    }

    override fun loadAdditional(tag: CompoundTag, registries: HolderLookup.Provider) {
        super.loadAdditional(tag, registries)
        inputValue = LogicLevel.clamp(tag.getInt("Input"))
        outputValue = LogicLevel.clamp(tag.getInt("Level"))
        // A tag without Limit reads 0 here, which the clamp turns into a limit of 1.
        outputLimit = tag.getInt("Limit").coerceIn(1, LogicLevel.MAX)
        // The last scan tick is not saved and starts at -1, so a reloaded wire rescans on its first
        // tick.
        lastStoredInput = -1
    }

    override fun saveAdditional(tag: CompoundTag, registries: HolderLookup.Provider) {
        super.saveAdditional(tag, registries)
        tag.putInt("Input", inputValue)
        tag.putInt("Level", outputValue)
        tag.putInt("Limit", outputLimit)
    }

    override fun addToGoggleTooltip(tooltip: MutableList<Component>, isPlayerSneaking: Boolean): Boolean {
        tooltip.add(Component.translatable("screen.pellano.logic_wire.input", inputValue))
        tooltip.add(Component.translatable("screen.pellano.logic_wire.output", outputValue))
        tooltip.add(Component.translatable("screen.pellano.logic_wire.limit", outputLimit))
        return true
    }

    /**
     * sendBlockUpdated in serverTick sends this packet, whose contents come from getUpdateTag.
     */
    override fun getUpdatePacket(): ClientboundBlockEntityDataPacket = ClientboundBlockEntityDataPacket.create(this)
    /**
     * The client tag carries the save, so the goggle tooltip shows what the server holds.
     */
    override fun getUpdateTag(registries: HolderLookup.Provider): CompoundTag = CompoundTag().also { saveAdditional(it, registries) }

    companion object {
        private const val SCAN_INTERVAL_TICKS = 5L
        private const val MAX_SCAN_WIRES = 128
        private const val CLIENT_SYNC_INTERVAL_TICKS = 5L
    }
}
