/*
 * Moves steam between a block's node and the nodes in the six adjacent blocks. Both transfer
 * methods find neighbors through neighboringNode. balance pulls from neighbors at higher pressure,
 * then calls distribute to push to those at lower pressure. Each transfer extracts steam, offers
 * it to the receiver and hands any refused remainder back.
 */
package com.pellano.steam

import com.pellano.integration.CreateSteamBridge
import net.minecraft.core.BlockPos
import net.minecraft.core.Direction
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.level.BlockGetter
import net.minecraft.world.level.block.Blocks

object SteamNetwork {
    /**
     * Checks the neighbor's block entity in a fixed order. A SteamConnectable refusal wins, then a
     * per-side provider, then the entity itself, and CreateSteamBridge only after those.
     */
    fun neighboringNode(level: ServerLevel, pos: BlockPos, side: Direction): SteamNode? {
        val neighbor = pos.relative(side)
        val blockEntity = level.getBlockEntity(neighbor) ?: return null
        val neighborSide = side.opposite

        if (blockEntity is SteamConnectable && !blockEntity.canConnectSteam(neighborSide)) return null
        if (blockEntity is SidedSteamNodeProvider) return blockEntity.steamNodeForSide(neighborSide)
        if (blockEntity is SteamNode) return blockEntity

        return CreateSteamBridge.steamNodeFor(level, neighbor, blockEntity, neighborSide)
    }

    /**
     * Unlike neighboringNode, a SteamConnectable answer here is final either way. With no
     * qualifying entity, the neighbor's block tag decides.
     */
    fun canConnect(level: BlockGetter, pos: BlockPos, side: Direction): Boolean {
        val neighbor = pos.relative(side)
        val neighborState = level.getBlockState(neighbor)
        val blockEntity = level.getBlockEntity(neighbor)
        val neighborSide = side.opposite

        if (blockEntity is SteamConnectable) return blockEntity.canConnectSteam(neighborSide)
        if (blockEntity is SteamNode) return true
        if (blockEntity != null && CreateSteamBridge.canConnect(blockEntity, neighborSide)) return true

        return neighborState.`is`(AeroSteamTags.STEAM_CONNECTABLE)
    }

    /**
     * Splits maxTransfer evenly across lower-pressure neighbors, and caps each branch at half the
     * pressure gap. For example, 90 over three branches gives 30 each, and a source at 100 against
     * a neighbor at 60 requests min(30, 20) = 20.
     */
    fun distribute(level: ServerLevel, pos: BlockPos, source: SteamNode, maxTransfer: Double): Double {
        val neighbors = Direction.values()
            .mapNotNull { neighboringNode(level, pos, it) }
            .filter { it !== source }
            .filter { source.pressure > it.pressure }
        if (neighbors.isEmpty()) return 0.0

        val perBranch = maxTransfer / neighbors.size
        var moved = 0.0
        for (neighbor in neighbors) {
            // source.pressure is read live here, not taken from the filter's earlier snapshot.
            val requested = minOf(perBranch, (source.pressure - neighbor.pressure) * 0.5)
            val extracted = source.extractSteam(requested)
            val accepted = neighbor.receiveSteam(extracted)
            if (accepted > 0.0) {
                neighbor.notifyIncomingTemperature(accepted, source.steamTemperatureC)
            }
            // Refused steam is offered back, and only accepted steam counts toward the total.
            if (accepted < extracted) source.receiveSteam(extracted - accepted)
            moved += accepted
        }
        return moved
    }

    /**
     * Returns the steam pulled in plus what distribute then pushes out with the same maxTransfer,
     * so one call can move up to twice maxTransfer.
     */
    fun balance(level: ServerLevel, pos: BlockPos, source: SteamNode, maxTransfer: Double): Double {
        val neighbors = Direction.values()
            .mapNotNull { neighboringNode(level, pos, it) }
            .filter { it !== source }
        if (neighbors.isEmpty()) return 0.0

        val pullNeighbors = neighbors.filter { it.pressure > source.pressure }
        val perPullBranch = if (pullNeighbors.isEmpty()) 0.0 else maxTransfer / pullNeighbors.size

        var moved = 0.0
        for (neighbor in pullNeighbors) {
            if (source.pressure >= source.steamCapacity) break
            // Each pull is also capped by the source's remaining room. For example, a source at 40
            // of 100 and a neighbor at 80 with a 20 branch give min(20, 20, 60) = 20.
            val requested = minOf(perPullBranch, minOf((neighbor.pressure - source.pressure) * 0.5, source.steamCapacity - source.pressure))
            val extracted = neighbor.extractSteam(requested)
            val accepted = source.receiveSteam(extracted)
            if (accepted > 0.0) {
                source.notifyIncomingTemperature(accepted, neighbor.steamTemperatureC)
            }
            if (accepted < extracted) neighbor.receiveSteam(extracted - accepted)
            moved += accepted
        }

        return moved + distribute(level, pos, source, maxTransfer)
    }

    /**
     * True if any of the six adjacent block states is water.
     */
    fun hasCoolingWater(level: ServerLevel, pos: BlockPos): Boolean {
        return Direction.values().any { level.getBlockState(pos.relative(it)).`is`(Blocks.WATER) }
    }
}
