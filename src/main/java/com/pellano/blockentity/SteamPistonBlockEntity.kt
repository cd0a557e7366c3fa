/*
 * Server-side block entity for a steam-driven piston. It stores steam drawn from neighbouring
 * steam nodes and pushes a column of blocks beyond a run of Create piston extension poles, in
 * proportion to how full its store is. On each server tick, serverTick pulls steam, moves the
 * column at most one block toward its target, burns steam and cools. It then reports lift to
 * AeronauticsBridge, updates the ACTIVE state and throttles saving and client syncs. Capacity is
 * recomputed from neighbouring non-piston nodes on every read. Pressure, temperature and extension
 * go through one NBT tag for both saving and client updates.
 */
package com.pellano.blockentity

import com.pellano.block.MachineBlock
import com.pellano.integration.AeronauticsBridge
import com.pellano.registry.AeroRegistries
import com.pellano.steam.SidedSteamNodeProvider
import com.pellano.steam.SteamConnectable
import com.pellano.steam.SteamNetwork
import com.pellano.steam.SteamNode
import com.pellano.steam.SteamThermodynamics
import com.simibubi.create.api.equipment.goggles.IHaveGoggleInformation
import kotlin.math.abs
import kotlin.math.roundToInt
import net.minecraft.core.BlockPos
import net.minecraft.core.Direction
import net.minecraft.core.HolderLookup
import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.nbt.CompoundTag
import net.minecraft.network.chat.Component
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.level.block.Block
import net.minecraft.world.level.block.entity.BlockEntity
import net.minecraft.world.level.block.state.BlockState
import net.minecraft.world.level.material.PushReaction

class SteamPistonBlockEntity(pos: BlockPos, state: BlockState) :
    BlockEntity(AeroRegistries.STEAM_PISTON_ENTITY.get(), pos, state), SteamConnectable, SidedSteamNodeProvider, SteamNode, IHaveGoggleInformation {
    /**
     * Steam held; only this class changes it, and it never goes below zero. Capacity is recomputed
     * on every read and can drop under the stored amount, so serverTick clamps the fill ratio to
     * 1.
     */
    override var pressure: Double = 0.0
        private set
    private var baseTempC = 100.0
    override val steamCapacity: Double
        get() = workingPressureLimit().coerceAtLeast(16.0)
    override val baseTemperatureC: Double
        get() = baseTempC
    /**
     * Blocks the column has been pushed past the poles, from 0 to the pole count.
     */
    private var offset = 0
    private var lastSaveMarkTick = 0L
    private var prevPressureSync = 0.0
    private var prevOffsetSync = 0
    private var lastClientSyncTick = 0L

    fun serverTick(level: ServerLevel, pos: BlockPos, state: BlockState) {
        val facing = state.getValue(MachineBlock.FACING)
        pullSteam(level, pos, facing)

        // Extension follows the fill ratio of the piston's steam store
        val poleLength = extensionPoleLength(level, pos, facing)
        // Example: 4 poles with 24 of 64 steam give 4 × 0.375 = 1.5, which rounds to 2.
        val target = if (poleLength <= 0) 0 else (poleLength * (pressure / steamCapacity).coerceIn(0.0, 1.0)).roundToInt()
        // A failed step leaves offset unchanged, so the move is retried on the next tick.
        if (target > offset) moveOneStep(level, pos, facing, 1, poleLength)
        else if (target < offset) moveOneStep(level, pos, facing, -1, poleLength)

        // Example: at offset 3 the drain is 0.010 + 3 × 0.002 = 0.016 per tick.
        pressure = (pressure - PASSIVE_STEAM_USE_PER_TICK - offset * HOLD_STEAM_USE_PER_TICK).coerceAtLeast(0.0)
        // Cooling from 100 °C to the 20 °C floor takes 2000 ticks without fresh steam.
        baseTempC = (baseTempC - 0.04).coerceAtLeast(20.0)

        AeronauticsBridge.tryApplyPistonLift(level, pos, facing, pressure / steamCapacity, offset)
        val active = offset > 0 || pressure > 1.0
        if (state.getValue(MachineBlock.ACTIVE) != active) level.setBlock(pos, state.setValue(MachineBlock.ACTIVE, active), Block.UPDATE_ALL)

        // Pressure changes every tick, but the block entity is marked dirty only every
        // SAVE_MARK_INTERVAL_TICKS.
        if (level.gameTime - lastSaveMarkTick >= SAVE_MARK_INTERVAL_TICKS) {
            lastSaveMarkTick = level.gameTime
            setChanged()
        }
        // Clients get the shown pressure and extension when they move, at most once every
        // CLIENT_SYNC_INTERVAL_TICKS.
        if ((abs(pressure - prevPressureSync) > 0.01 || offset != prevOffsetSync) && level.gameTime - lastClientSyncTick >= CLIENT_SYNC_INTERVAL_TICKS) {
            prevPressureSync = pressure
            prevOffsetSync = offset
            lastClientSyncTick = level.gameTime
            level.sendBlockUpdated(pos, state, state, Block.UPDATE_CLIENTS)
        }
    }

    /**
     * Splits MAX_PULL_PER_TICK evenly across the sides whose node pressure is ahead of this one by
     * more than PRESSURE_EPSILON. With 3 sources, each may give up to 4. Each request is also
     * capped by the pressure gap and the free room. Steam drawn but not accepted goes back to its
     * source.
     */
    private fun pullSteam(level: ServerLevel, pos: BlockPos, facing: Direction) {
        val sources = Direction.values()
            .filter { it != facing }
            .mapNotNull { SteamNetwork.neighboringNode(level, pos, it) }
            .filter { it !== this && it.pressure > pressure + PRESSURE_EPSILON }
        if (sources.isEmpty()) return

        val perSource = MAX_PULL_PER_TICK / sources.size
        for (source in sources) {
            if (pressure >= steamCapacity) break
            val requested = minOf(perSource, minOf(source.pressure - pressure, steamCapacity - pressure))
            val drawn = source.extractSteam(requested)
            val accepted = receiveSteam(drawn)
            // receiveSteam runs first, so the mixing step sees the accepted amount already added
            // to pressure.
            if (accepted > 0.0) notifyIncomingTemperature(accepted, source.steamTemperatureC)
            if (accepted < drawn) source.receiveSteam(drawn - accepted)
        }
    }

    // Half the average capacity of connected steam nodes other than pistons, since asking another
    // piston's limit would ask back into this one, or a default when none are attached
    private fun workingPressureLimit(): Double {
        // Any level that is not a ServerLevel, such as a client's, gets the default limit.
        val level = this.level as? ServerLevel ?: return DEFAULT_WORKING_LIMIT
        val facing = blockState.getValue(MachineBlock.FACING)
        val neighborLimits = Direction.values()
            .filter { it != facing }
            .mapNotNull { SteamNetwork.neighboringNode(level, worldPosition, it) }
            .filter { it !is SteamPistonBlockEntity }
            .map { it.steamCapacity }
            .filter { it > 0.0 }
        if (neighborLimits.isEmpty()) return DEFAULT_WORKING_LIMIT
        return neighborLimits.average() * 0.5
    }

    /**
     * Counts consecutive blocks in front whose registry id is in the create namespace with a path
     * containing piston_extension_pole. It stops at the first other block or at
     * MAX_EXTENSION_POLES.
     */
    private fun extensionPoleLength(level: ServerLevel, pos: BlockPos, facing: Direction): Int {
        var count = 0
        var cursor = pos.relative(facing)
        while (count < MAX_EXTENSION_POLES) {
            val id = BuiltInRegistries.BLOCK.getKey(level.getBlockState(cursor).block)
            if (id.namespace != "create" || !id.path.contains("piston_extension_pole")) break
            count++
            cursor = cursor.relative(facing)
        }
        return count
    }

    /**
     * The column starts just past the poles and the gap already opened. Example: 3 poles at offset
     * 1 put it 5 blocks ahead. Extending needs the block after the column free; retracting needs
     * the gap block behind it free. Extending moves the farthest block first and retracting the
     * nearest, so each target is empty when written. An empty column still changes offset.
     */
    private fun moveOneStep(level: ServerLevel, pos: BlockPos, facing: Direction, direction: Int, poleLength: Int): Boolean {
        if (poleLength <= 0) return false

        val movedStart = pos.relative(facing, poleLength + offset + 1)
        val scan = scanMovableColumn(level, movedStart, facing) ?: return false
        val destinationStart = if (direction > 0) {
            if (scan.isEmpty()) movedStart else scan.last().relative(facing)
        } else {
            pos.relative(facing, poleLength + offset)
        }
        if (!canOccupy(level, destinationStart)) return false

        val moveList = if (direction > 0) scan.asReversed() else scan
        for (from in moveList) {
            val to = from.relative(if (direction > 0) facing else facing.opposite)
            val state = level.getBlockState(from)
            level.setBlock(to, state, Block.UPDATE_ALL)
            level.removeBlock(from, false)
        }

        offset = (offset + direction).coerceIn(0, poleLength)
        // Each successful step costs MOVE_STEAM_USE on top of the per-tick drain.
        pressure = (pressure - MOVE_STEAM_USE).coerceAtLeast(0.0)
        return true
    }

    /**
     * Collects contiguous non-air blocks up to MAX_MOVED_BLOCKS, and returns null if any cannot
     * move. When all 32 are movable, the block after them is the destination that canOccupy
     * checks.
     */
    private fun scanMovableColumn(level: ServerLevel, start: BlockPos, facing: Direction): List<BlockPos>? {
        val result = ArrayList<BlockPos>()
        var cursor = start
        repeat(MAX_MOVED_BLOCKS) {
            val state = level.getBlockState(cursor)
            if (state.isAir) return result
            if (!canMove(level, cursor, state)) return null
            result.add(cursor)
            cursor = cursor.relative(facing)
        }
        return result
    }

    /**
     * Rejects block entities, states holding fluid, BLOCK or DESTROY push reactions, and positions
     * outside build height or the world border.
     */
    private fun canMove(level: ServerLevel, pos: BlockPos, state: BlockState): Boolean {
        if (state.hasBlockEntity()) return false
        if (!state.fluidState.isEmpty) return false
        val reaction = state.pistonPushReaction
        if (reaction == PushReaction.BLOCK || reaction == PushReaction.DESTROY) return false
        return !level.isOutsideBuildHeight(pos) && level.worldBorder.isWithinBounds(pos)
    }

    private fun canOccupy(level: ServerLevel, pos: BlockPos): Boolean =
        !level.isOutsideBuildHeight(pos) && level.worldBorder.isWithinBounds(pos) && level.isLoaded(pos) && level.isEmptyBlock(pos)

    /**
     * The front face carries the poles, so steam connects only through the other five faces.
     */
    override fun canConnectSteam(side: Direction): Boolean = side != blockState.getValue(MachineBlock.FACING)

    override fun steamNodeForSide(side: Direction): SteamNode? = if (canConnectSteam(side)) this else null

    /**
     * Returns the amount taken; non-positive offers take nothing.
     */
    override fun receiveSteam(amount: Double): Double {
        if (amount <= 0.0) return 0.0
        val accepted = minOf(amount, (steamCapacity - pressure).coerceAtLeast(0.0))
        pressure += accepted
        return accepted
    }

    override fun extractSteam(amount: Double): Double {
        // Negative requests take nothing, and no request can take more than is stored.
        val removed = minOf(amount.coerceAtLeast(0.0), pressure)
        pressure -= removed
        return removed
    }

    override fun notifyIncomingTemperature(acceptedAmount: Double, sourceTemperatureC: Double) {
        // pressure minus the accepted amount is what was held before this steam arrived, weighted
        // against the incoming amount.
        baseTempC = SteamThermodynamics.mixedTemperatureC(baseTempC, pressure - acceptedAmount, sourceTemperatureC, acceptedAmount).coerceIn(20.0, 1200.0)
    }

    override fun loadAdditional(tag: CompoundTag, registries: HolderLookup.Provider) {
        super.loadAdditional(tag, registries)
        pressure = tag.getDouble("Pressure").coerceAtLeast(0.0)
        baseTempC = tag.getDouble("BaseTempC").coerceIn(20.0, 1200.0)
        // Offset is clamped to the pole maximum here; moveOneStep later clamps it to the actual
        // pole count.
        offset = tag.getInt("Offset").coerceIn(0, MAX_EXTENSION_POLES)
    }

    override fun saveAdditional(tag: CompoundTag, registries: HolderLookup.Provider) {
        super.saveAdditional(tag, registries)
        tag.putDouble("Pressure", pressure)
        tag.putDouble("BaseTempC", baseTempC)
        tag.putInt("Offset", offset)
    }

    override fun addToGoggleTooltip(tooltip: MutableList<Component>, isPlayerSneaking: Boolean): Boolean {
        // Pressure is shown to two decimals and capacity as a whole number.
        tooltip.add(Component.translatable("goggles.pellano.steam_piston.pressure", String.format("%.2f", pressure), String.format("%.0f", steamCapacity)))
        tooltip.add(Component.translatable("goggles.pellano.steam_piston.extension", offset))
        tooltip.add(Component.translatable("goggles.pellano.steam_piston.temp", String.format("%.1f", steamTemperatureC)))
        return true
    }

    override fun getUpdatePacket(): ClientboundBlockEntityDataPacket = ClientboundBlockEntityDataPacket.create(this)
    /**
     * The client tag carries the save, so the goggle tooltip shows what the server holds.
     */
    override fun getUpdateTag(registries: HolderLookup.Provider): CompoundTag = CompoundTag().also { saveAdditional(it, registries) }

    companion object {
        private const val DEFAULT_WORKING_LIMIT = 64.0
        private const val MAX_PULL_PER_TICK = 12.0
        private const val MAX_EXTENSION_POLES = 64
        private const val MAX_MOVED_BLOCKS = 32
        private const val PRESSURE_EPSILON = 0.01
        /**
         * Per-tick drain while idle; HOLD_STEAM_USE_PER_TICK is added for each extended block.
         */
        private const val PASSIVE_STEAM_USE_PER_TICK = 0.010
        private const val HOLD_STEAM_USE_PER_TICK = 0.002
        private const val MOVE_STEAM_USE = 0.150
        private const val SAVE_MARK_INTERVAL_TICKS = 100L
        private const val CLIENT_SYNC_INTERVAL_TICKS = 20L
    }
}
