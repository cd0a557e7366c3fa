/*
 * Moves heat from a node to adjacent cooler nodes and splits a transfer cap evenly among them.
 * neighboringNode turns each face into a node, honoring HeatConnectable refusals and per-side
 * nodes from SidedHeatNodeProvider.
 */
package com.pellano.heat

import net.minecraft.core.BlockPos
import net.minecraft.core.Direction
import net.minecraft.server.level.ServerLevel
import kotlin.math.min

object HeatNetwork {
    /**
     * Asks the neighbor about the opposite face, since that face is the one touching pos.
     */
    fun neighboringNode(level: ServerLevel, pos: BlockPos, side: Direction): HeatNode? {
        val neighborPos = pos.relative(side)
        val neighbor = level.getBlockEntity(neighborPos) ?: return null
        val neighborSide = side.opposite
        if (neighbor is HeatConnectable && !neighbor.canConnectHeat(neighborSide)) {
            return null
        }
        return when (neighbor) {
            is SidedHeatNodeProvider -> neighbor.heatNodeForSide(neighborSide)
            is HeatNode -> neighbor
            else -> null
        }
    }

    fun distribute(level: ServerLevel, pos: BlockPos, source: HeatNode, maxTransfer: Double): Double {
        if (maxTransfer <= 0.0 || source.heat <= 0.0) return 0.0

        val neighbors = Direction.entries.mapNotNull { side -> neighboringNode(level, pos, side) }
            .filter { it !== source }
            .filter { source.heat > it.heat }

        if (neighbors.isEmpty()) return 0.0

        // For example, maxTransfer 12 with three cooler neighbors gives each branch 4.
        val perBranch = maxTransfer / neighbors.size
        var moved = 0.0
        for (neighbor in neighbors) {
            // No branch asks for more than the current heat gap, and that gap shrinks as earlier
            // branches drain the source.
            val request = min(perBranch, source.heat - neighbor.heat)
            val drained = source.extractHeat(request)
            val accepted = neighbor.receiveHeat(drained)
            // Heat the neighbor refuses goes back to the source, so only accepted heat counts as
            // moved.
            if (accepted < drained) source.receiveHeat(drained - accepted)
            moved += accepted
        }
        return moved
    }
}
