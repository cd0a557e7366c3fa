/*
 * Reads the logic level reaching a block from a neighbour, preferring the neighbour's own logic
 * output, then its redstone output, then the vanilla signal. Gate helpers derive the side from a
 * facing: left or right for gate inputs, the opposite side for the back. setActive switches a
 * machine's ACTIVE state.
 */
package com.pellano.logic

import com.pellano.block.MachineBlock
import net.minecraft.core.BlockPos
import net.minecraft.core.Direction
import net.minecraft.world.level.Level
import net.minecraft.world.level.block.Block
import net.minecraft.world.level.block.state.BlockState

object LogicNetwork {
    fun readCircuitInput(level: Level, pos: BlockPos, side: Direction): Int {
        val neighbor = pos.relative(side)
        val blockEntity = level.getBlockEntity(neighbor) ?: return 0
        // The neighbour is queried for its side that faces back toward pos.
        val neighborOutputSide = side.opposite
        if (blockEntity is LogicNode) return LogicLevel.clamp(blockEntity.logicOutputLevel(neighborOutputSide))
        if (blockEntity is RedstoneOutputProvider) return LogicLevel.fromRedstone(blockEntity.redstoneOutput(neighborOutputSide))
        // Vanilla asks for a signal by the direction from pos toward the neighbour.
        val vanilla = level.getSignal(neighbor, side).coerceIn(0, 15)
        if (vanilla > 0) return LogicLevel.fromRedstone(vanilla)
        return 0
    }

    /**
     * Only a strictly higher value replaces the best, so ties keep the earlier side in
     * Direction.values() order. If nothing reads above 0, the result is NORTH with 0, even when
     * NORTH is excluded.
     */
    fun readBestCircuitInput(level: Level, pos: BlockPos, excludedSides: Set<Direction> = emptySet()): Pair<Direction, Int> {
        var bestSide = Direction.NORTH
        var best = 0
        for (side in Direction.values()) {
            if (side in excludedSides) continue
            val value = readCircuitInput(level, pos, side)
            if (value > best) {
                best = value
                bestSide = side
            }
        }
        return bestSide to best
    }

    fun readGateInput(level: Level, pos: BlockPos, facing: Direction, right: Boolean): Int {
        // Vertical facings have no horizontal rotation; fall back to east/west
        val side = try {
            if (right) facing.clockWise else facing.counterClockWise
        } catch (_: IllegalStateException) {
            if (right) Direction.EAST else Direction.WEST
        }
        return readCircuitInput(level, pos, side)
    }

    /**
     * Reads from the side opposite the facing.
     */
    fun readBackInput(level: Level, pos: BlockPos, facing: Direction): Int =
        readCircuitInput(level, pos, facing.opposite)

    fun setActive(level: Level, pos: BlockPos, state: BlockState, active: Boolean) {
        // Writes only when the block has ACTIVE and the value differs, which avoids a redundant
        // block update, neighbour notification and client sync.
        if (state.hasProperty(MachineBlock.ACTIVE) && state.getValue(MachineBlock.ACTIVE) != active) {
            level.setBlock(pos, state.setValue(MachineBlock.ACTIVE, active), Block.UPDATE_ALL)
        }
    }
}
