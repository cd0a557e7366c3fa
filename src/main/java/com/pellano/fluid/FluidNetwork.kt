/*
 * Pushes fluid from one node into the adjacent block entities that implement FluidNode, hold the
 * same kind and have less than the source. distribute splits maxTransfer among those neighbours
 * and returns the total they accepted.
 */
package com.pellano.fluid

import kotlin.math.min
import net.minecraft.core.BlockPos
import net.minecraft.core.Direction
import net.minecraft.server.level.ServerLevel

object FluidNetwork {
    fun neighboringNode(level: ServerLevel, pos: BlockPos, side: Direction): FluidNode? =
        level.getBlockEntity(pos.relative(side)) as? FluidNode

    fun distribute(level: ServerLevel, pos: BlockPos, source: FluidNode, maxTransfer: Int): Int {
        if (source.fluidAmount <= 0 || maxTransfer <= 0) return 0
        val neighbors = Direction.values()
            .mapNotNull { neighboringNode(level, pos, it) }
            .filter { it !== source && it.fluidKind == source.fluidKind && it.fluidAmount < source.fluidAmount }
        if (neighbors.isEmpty()) return 0

        // The split uses integer division with a floor of 1, so 10 across 3 neighbours gives 3
        // each, and 2 across 3 gives 1 each.
        val share = (maxTransfer / neighbors.size).coerceAtLeast(1)
        var moved = 0
        for (neighbor in neighbors) {
            if (source.fluidAmount <= 0) break
            if (neighbor.fluidAmount >= neighbor.fluidCapacity) continue
            // Only neighbours holding less than the source get water, at most half the difference:
            // 1000 against 400 sends at most 300, so water levels out rather than flowing back.
            val requested = min(share, min((source.fluidAmount - neighbor.fluidAmount) / 2, neighbor.fluidCapacity - neighbor.fluidAmount))
            // Neighbours that differ from the source by 1 get nothing, because half of 1 is 0.
            val sent = source.extractFluid(source.fluidKind, requested)
            val accepted = neighbor.receiveFluid(source.fluidKind, sent)
            // Whatever the neighbour refused is handed back to the source.
            if (accepted < sent) {
                source.receiveFluid(source.fluidKind, sent - accepted)
            }
            moved += accepted
        }
        return moved
    }
}
