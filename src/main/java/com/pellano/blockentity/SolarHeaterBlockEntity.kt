/*
 * Turns sunlight into heat for a solar heater block and feeds it into the heat network each server
 * tick. Once every 20 ticks it flood-fills the horizontally touching solar heaters to get the
 * group size. It works out this block's share of the group's output from sky access, weather and
 * daylight. It hands that heat to HeatNetwork and sets the logic state. The block entity is its
 * own heat node on every side. Other nodes can draw heat out of it but cannot push heat into it.
 * Changes are saved, and clients are told of them at most once per sync window.
 */
package com.pellano.blockentity

import com.pellano.heat.HeatConnectable
import com.pellano.heat.HeatNetwork
import com.pellano.heat.HeatNode
import com.pellano.heat.SidedHeatNodeProvider
import com.pellano.logic.LogicNetwork
import com.pellano.registry.AeroRegistries
import com.simibubi.create.api.equipment.goggles.IHaveGoggleInformation
import kotlin.math.abs
import net.minecraft.core.BlockPos
import net.minecraft.core.Direction
import net.minecraft.core.HolderLookup
import net.minecraft.nbt.CompoundTag
import net.minecraft.network.chat.Component
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.level.block.Block
import net.minecraft.world.level.block.entity.BlockEntity
import net.minecraft.world.level.block.state.BlockState

class SolarHeaterBlockEntity(pos: BlockPos, state: BlockState) :
    BlockEntity(AeroRegistries.SOLAR_HEATER_ENTITY.get(), pos, state), HeatNode, HeatConnectable, SidedHeatNodeProvider, IHaveGoggleInformation {

    override val heatCapacity: Double = 1024.0
    /**
     * Exposes the current per-block flow as the node's stored heat, so neighbours see what is left
     * this tick.
     */
    override val heat: Double
        get() = heatFlow

    private var heatFlow = 0.0
    private var prevHeatFlow = 0.0
    private var panels = 1
    private var lastClientSyncTick = 0L
    /**
     * Starting at -1 makes the first tick scan at once whenever gameTime is at least 19.
     */
    private var lastPanelScanTick = -1L

    fun serverTick(level: ServerLevel, pos: BlockPos, state: BlockState) {
        if (level.gameTime - lastPanelScanTick >= PANEL_SCAN_INTERVAL_TICKS) {
            lastPanelScanTick = level.gameTime
            panels = countPanels(level, pos)
        }
        // Checks the block above, so only the space on top of the heater has to be open to the
        // sky.
        val canSeeSky = level.canSeeSky(pos.above())
        val weatherFactor = if (!level.isRaining && !level.isThundering) 1.0 else 0.35
        val dayFactor = if (level.isDay) 1.0 else 0.0
        // Each block gives its own share of the group's flow. Worked example: 10 panels in rain
        // give 10 * 2.0 * 0.35 = 7.0, 0.7 from each block. With the 1024 cap, clear daylight
        // saturates at 512 panels. Night or a covered block above gives 0.
        heatFlow = if (canSeeSky) {
            (panels * HEAT_PER_PANEL * weatherFactor * dayFactor).coerceAtMost(heatCapacity) / panels
        } else 0.0
        // Hands a twentieth of heatFlow to the network each tick, so 0.7 becomes 0.035 per tick.
        HeatNetwork.distribute(level, pos, this, heatFlow / 20.0)
        LogicNetwork.setActive(level, pos, state, heatFlow > 0.0)
        // A jump of more than 0.01 from the flow last sent is saved, and sent once the sync window
        // allows; prevHeatFlow moves only when it is sent.
        if (abs(heatFlow - prevHeatFlow) > 0.01) {
            setChanged()
            if (level.gameTime - lastClientSyncTick >= CLIENT_SYNC_INTERVAL_TICKS) {
                prevHeatFlow = heatFlow
                lastClientSyncTick = level.gameTime
                // Clients read the new values through getUpdatePacket, which carries
                // getUpdateTag's copy of the saved fields.
                level.sendBlockUpdated(pos, state, state, Block.UPDATE_CLIENTS)
            }
        }
    }

    /**
     * Every face connects and maps to this same node, so the side a neighbour attaches from makes
     * no difference.
     */
    override fun canConnectHeat(side: Direction): Boolean = true
    override fun heatNodeForSide(side: Direction): HeatNode = this
    /**
     * Refusing all input makes the heater a pure source.
     */
    override fun receiveHeat(amount: Double): Double = 0.0
    /**
     * A negative request is treated as 0. A request of 1.0 against a flow of 0.7 returns 0.7 and
     * leaves 0. The next serverTick recomputes the flow from scratch.
     */
    override fun extractHeat(amount: Double): Double {
        val extracted = minOf(amount.coerceAtLeast(0.0), heatFlow)
        heatFlow -= extracted
        return extracted
    }

    // Flood-fills horizontally connected solar heaters, starting at this block.
    private fun countPanels(level: ServerLevel, origin: BlockPos): Int {
        val queue = ArrayDeque<BlockPos>()
        val visited = HashSet<BlockPos>()
        queue.add(origin)
        visited.add(origin)

        // The size limit is tested before each queued block is expanded, which bounds the scan in
        // very large fields.
        while (queue.isNotEmpty() && visited.size < MAX_PANELS) {
            val current = queue.removeFirst()
            for (dir in HORIZONTAL) {
                val next = current.relative(dir)
                if (next in visited) continue
                // Only the block type is compared, so any adjacent solar heater counts, whatever
                // its own state.
                if (level.getBlockState(next).block == AeroRegistries.SOLAR_HEATER.get()) {
                    visited.add(next)
                    queue.add(next)
                }
            }
        }
        // The origin is always in visited, so the result is never below 1 and the division in
        // serverTick stays valid.
        return visited.size
    }

    override fun addToGoggleTooltip(tooltip: MutableList<Component>, isPlayerSneaking: Boolean): Boolean {
        tooltip.add(Component.translatable("goggles.pellano.solar_heater.heat", "%.1f".format(heatFlow)))
        tooltip.add(Component.translatable("goggles.pellano.solar_heater.panels", panels))
        return true
    }

    override fun loadAdditional(tag: CompoundTag, registries: HolderLookup.Provider) {
        super.loadAdditional(tag, registries)
        heatFlow = tag.getDouble("HeatFlow")
        // A missing or zero tag is read as 0. Raising it to 1 keeps the per-panel division
        // defined.
        panels = tag.getInt("Panels").coerceAtLeast(1)
    }

    override fun saveAdditional(tag: CompoundTag, registries: HolderLookup.Provider) {
        super.saveAdditional(tag, registries)
        tag.putDouble("HeatFlow", heatFlow)
        tag.putInt("Panels", panels)
    }

    override fun getUpdatePacket(): ClientboundBlockEntityDataPacket {
        return ClientboundBlockEntityDataPacket.create(this)
    }

    /**
     * Reuses saveAdditional, so the client receives exactly HeatFlow and Panels.
     */
    override fun getUpdateTag(registries: HolderLookup.Provider): CompoundTag = CompoundTag().also { saveAdditional(it, registries) }

    companion object {
        private const val HEAT_PER_PANEL = 2.0
        private const val MAX_PANELS = 4096
        private const val PANEL_SCAN_INTERVAL_TICKS = 20L
        private const val CLIENT_SYNC_INTERVAL_TICKS = 20L
        private val HORIZONTAL = arrayOf(Direction.NORTH, Direction.SOUTH, Direction.EAST, Direction.WEST)
    }
}
