/*
 * Each server tick reads the rotation speed of the block directly behind, sets the ACTIVE state to
 * match, and while turning fast enough advances a phase that a cosine curve turns into a target
 * offset from 0 up to a redstone-chosen travel. offset records how many blocks the column in front
 * has been pushed out; when the target differs, moveOneStep shifts the whole column one block
 * toward it, so offset moves by at most one per tick. Phase and offset persist through the tag.
 */
package com.pellano.blockentity

import com.pellano.block.RotaryLinearDriveBlock
import com.pellano.integration.CreateKinetics
import com.pellano.registry.AeroRegistries

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.roundToInt

import net.minecraft.core.BlockPos
import net.minecraft.core.Direction
import net.minecraft.core.HolderLookup
import net.minecraft.nbt.CompoundTag
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.level.Level
import net.minecraft.world.level.block.Block
import net.minecraft.world.level.block.entity.BlockEntity
import net.minecraft.world.level.block.state.BlockState
import net.minecraft.world.level.material.PushReaction

/**
 * A head which converts a turning Create shaft behind it into a smooth push/pull stroke.
 * The column of blocks in front of the head is moved one block at a time along the stroke.
 */
class RotaryLinearDriveBlockEntity(
    pos: BlockPos,
    state: BlockState
) : BlockEntity(AeroRegistries.ROTARY_LINEAR_DRIVE_ENTITY.get(), pos, state) {
    /**
     * Fraction of a stroke cycle, kept in [0, 1).
     */
    private var phase = 0.0
    /**
     * Blocks the column is pushed out from the head, 0..MAX_TRAVEL; the column scan starts at
     * offset + 1 in front.
     */
    private var offset = 0

    fun serverTick(level: ServerLevel, pos: BlockPos, state: BlockState) {
        val facing = state.getValue(RotaryLinearDriveBlock.FACING)
        val shaftPos = pos.relative(facing.opposite)
        val speed = CreateKinetics.readSpeed(level, shaftPos)
        val shouldBeActive = abs(speed) >= MINIMUM_SPEED
        // The block state is rewritten only when ACTIVE differs.
        if (state.getValue(RotaryLinearDriveBlock.ACTIVE) != shouldBeActive) {
            level.setBlock(pos, state.setValue(RotaryLinearDriveBlock.ACTIVE, shouldBeActive), Block.UPDATE_ALL)
        }
        // Below the minimum speed the phase and offset stay where they are.
        if (!shouldBeActive) return

        val travel = configuredTravel(level, pos)
        // E.g. speed 64 adds 64 / 5120 = 0.0125 per tick, a full cycle every 80 ticks; the
        // direction of rotation does not matter.
        phase = (phase + abs(speed) * PHASE_PER_SPEED_PER_TICK) % 1.0
        // Phase 0 gives 0 and phase 0.5 gives full travel; with travel 4, phase 0.25 gives 2.
        val requestedOffset = ((1.0 - cos(phase * PI * 2.0)) * 0.5 * travel).roundToInt().coerceIn(0, travel)
        // At most one step per tick; if a step fails, offset is unchanged and the step is tried
        // again next tick.
        if (requestedOffset > offset) {
            moveOneStep(level, pos, facing, direction = 1)
        } else if (requestedOffset < offset) {
            moveOneStep(level, pos, facing, direction = -1)
        } else {
            setChanged()
        }
    }

    private fun configuredTravel(level: Level, pos: BlockPos): Int {
        val signal = level.getBestNeighborSignal(pos)
        // No signal gives full travel; otherwise 1-4 gives 1, 5-9 gives 2, 10-14 gives 3 and 15
        // gives 4. If travel drops below offset, the target falls below offset and the column
        // retracts.
        return if (signal <= 0) MAX_TRAVEL else (1 + signal / 5).coerceIn(1, MAX_TRAVEL)
    }

    private fun moveOneStep(level: ServerLevel, pos: BlockPos, facing: Direction, direction: Int): Boolean {
        // A null scan means an unmovable block is in the column, so nothing moves.
        val blocks = scanMovableColumn(level, pos, facing) ?: return false
        if (blocks.isEmpty()) {
            // Empty space is a valid stroke.
            offset = (offset + direction).coerceIn(0, MAX_TRAVEL)
            setChanged()
            return true
        }
        // Pushing needs the cell past the far end free; pulling needs the cell between the head
        // and the column, which lies offset blocks from the head.
        val destination = if (direction > 0) blocks.last().relative(facing) else blocks.first().relative(facing.opposite)
        if (!canOccupy(level, destination)) return false

        // Pushing moves the far block first and pulling the near block first, so each target cell
        // is already empty when a block moves into it.
        val ordered = if (direction > 0) blocks.asReversed() else blocks
        for (from in ordered) {
            val to = from.relative(if (direction > 0) facing else facing.opposite)
            val movedState = level.getBlockState(from)
            level.setBlock(to, movedState, Block.UPDATE_ALL)
            level.removeBlock(from, false)
        }
        offset = (offset + direction).coerceIn(0, MAX_TRAVEL)
        setChanged()
        return true
    }

    private fun scanMovableColumn(level: ServerLevel, pos: BlockPos, facing: Direction): List<BlockPos>? {
        var cursor = pos.relative(facing, offset + 1)
        val blocks = mutableListOf<BlockPos>()
        // Stops at the first air; after MAX_MOVED_BLOCKS solid blocks the list is returned as is,
        // and the caller's destination check then decides.
        repeat(MAX_MOVED_BLOCKS) {
            val state = level.getBlockState(cursor)
            if (state.isAir) return blocks
            if (!canMove(level, cursor, state)) return null
            blocks.add(cursor)
            cursor = cursor.relative(facing)
        }
        return blocks
    }

    private fun canMove(level: ServerLevel, pos: BlockPos, state: BlockState): Boolean {
        // Blocks with block entities, fluids, or a BLOCK/DESTROY push reaction are treated as obstacles.
        if (state.hasBlockEntity()) return false
        if (!state.fluidState.isEmpty) return false
        if (state.pistonPushReaction == PushReaction.BLOCK || state.pistonPushReaction == PushReaction.DESTROY) return false
        // A block outside the world border also blocks the column.
        if (!level.worldBorder.isWithinBounds(pos)) return false
        return true
    }

    private fun canOccupy(level: ServerLevel, pos: BlockPos): Boolean {
        if (level.isOutsideBuildHeight(pos)) return false
        if (!level.worldBorder.isWithinBounds(pos)) return false
        // Unloaded, out-of-height or out-of-border cells refuse the move, as does any non-empty
        // cell.
        if (!level.isLoaded(pos)) return false
        return level.isEmptyBlock(pos)
    }

    override fun loadAdditional(tag: CompoundTag, registries: HolderLookup.Provider) {
        super.loadAdditional(tag, registries)
        phase = tag.getDouble("Phase")
        // Offset is clamped on load; phase is read as stored.
        offset = tag.getInt("Offset").coerceIn(0, MAX_TRAVEL)
    }

    override fun saveAdditional(tag: CompoundTag, registries: HolderLookup.Provider) {
        super.saveAdditional(tag, registries)
        tag.putDouble("Phase", phase)
        tag.putInt("Offset", offset)
    }

    companion object {
        private const val MINIMUM_SPEED = 1.0f
        private const val DEFAULT_TRAVEL = 4
        private const val MAX_TRAVEL = 4
        private const val MAX_MOVED_BLOCKS = 16

        // Phase advance per tick per unit of rotation speed: 1/256 of a cycle per second at 20 ticks per second.
        private const val PHASE_PER_SPEED_PER_TICK = (1.0 / 256.0) / 20.0
    }
}
