/*
 * Condenses stored steam by sending it to an exhaust valve found through a chain of cooling pipes,
 * drawing water from those pipes. Steam comes in through the input node on every side except the
 * facing one, and the output node on the facing side only hands steam out; both nodes read the
 * same pressure and temperature fields. Each server tick reuses or refreshes a cached route, takes
 * water along it, and passes condensed and residual steam to the exhaust while lowering the
 * valve's temperature. Pressure and temperature are saved and are clamped again on load.
 */
package com.pellano.blockentity

import com.pellano.block.FluidPipeKind
import com.pellano.block.MachineBlock
import com.pellano.fluid.FluidKind
import com.pellano.logic.LogicNetwork
import com.pellano.registry.AeroRegistries
import com.pellano.steam.SidedSteamNodeProvider
import com.pellano.steam.SteamConnectable
import com.pellano.steam.SteamNode
import com.pellano.steam.SteamThermodynamics
import java.util.ArrayDeque
import java.util.HashSet
import kotlin.math.min
import net.minecraft.core.BlockPos
import net.minecraft.core.Direction
import net.minecraft.core.HolderLookup
import net.minecraft.nbt.CompoundTag
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.level.block.entity.BlockEntity
import net.minecraft.world.level.block.state.BlockState

class CoolingIntakeValveBlockEntity(pos: BlockPos, state: BlockState) :
    BlockEntity(AeroRegistries.COOLING_INTAKE_VALVE_ENTITY.get(), pos, state),
    SteamConnectable,
    SidedSteamNodeProvider {
    /**
     * Stored steam amount shared by both nodes; receiveSteam, extractSteam and the load clamp keep
     * it between 0 and STEAM_CAPACITY.
     */
    private var steamPressure = 0.0
    private var baseTempC = 100.0

    /**
     * Intake side: it only accepts steam and never gives any back. With 250 held, an offer of 10
     * accepts 6.
     */
    private val inputNode = object : SteamNode {
        override val pressure: Double get() = steamPressure
        override val steamCapacity: Double get() = STEAM_CAPACITY
        override val baseTemperatureC: Double get() = baseTempC
        override fun receiveSteam(amount: Double): Double {
            if (amount <= 0.0) return 0.0
            val accepted = min(amount, STEAM_CAPACITY - steamPressure)
            steamPressure += accepted
            return accepted
        }

        override fun extractSteam(amount: Double): Double = 0.0
        override fun notifyIncomingTemperature(acceptedAmount: Double, sourceTemperatureC: Double) {
            // receiveSteam has already added the accepted steam, so the steam held before it is
            // what remains without it.
            baseTempC = SteamThermodynamics.mixedTemperatureC(baseTempC, steamPressure - acceptedAmount, sourceTemperatureC, acceptedAmount).coerceIn(-120.0, 1200.0)
        }
    }
    /**
     * Delivery side: it never accepts steam, treats a negative request as zero and never returns
     * more than is held.
     */
    private val outputNode = object : SteamNode {
        override val pressure: Double get() = steamPressure
        override val steamCapacity: Double get() = STEAM_CAPACITY
        override val baseTemperatureC: Double get() = baseTempC
        override fun receiveSteam(amount: Double): Double = 0.0
        override fun extractSteam(amount: Double): Double {
            val extracted = min(amount.coerceAtLeast(0.0), steamPressure)
            steamPressure -= extracted
            return extracted
        }
    }

    /**
     * With no cached route, the first tick that holds steam runs a search.
     */
    private var cachedRoute: CoolingRoute? = null
    private var lastSearchTick = -1L

    /**
     * Below 0.01 steam the logic output is cleared and no route search or water use happens.
     */
    fun serverTick(level: ServerLevel, pos: BlockPos, state: BlockState) {
        if (steamPressure <= 0.01) {
            LogicNetwork.setActive(level, pos, state, false)
            return
        }

        val currentTime = level.gameTime
        // The route is searched again every 10 ticks. While no route is found, or its exhaust
        // has been removed, the search runs every tick.
        if (currentTime - lastSearchTick >= 10L || cachedRoute == null || cachedRoute?.output?.isRemoved == true) {
            cachedRoute = findCoolingRoute(level, pos)
            lastSearchTick = currentTime
        }

        val route = cachedRoute
        if (route == null) {
            // The early return has already passed, so this keeps the logic output on while the
            // steam stays unprocessed.
            LogicNetwork.setActive(level, pos, state, steamPressure > 0.01)
            setChanged()
            return
        }

        // Example: 40 held, a route of 8 pipes and 10 mB of water taken gives process 16,
        // lengthFactor 0.5, waterCoverage 0.5 and efficiency 0.25. That makes 4 condensed and 12
        // residual, leaves 24 steam and lowers the temperature by 3.6.
        val process = min(steamPressure, MAX_PROCESS_PER_TICK)
        val lengthFactor = (route.pathLength / FULL_COOL_LENGTH.toDouble()).coerceIn(0.1, 1.0)
        val consumedMb = consumeRouteCoolant(level, route.pipePositions, COOLANT_COST_MB)
        // Without water nothing is processed, so the steam stays in the valve.
        if (consumedMb <= 0) {
            LogicNetwork.setActive(level, pos, state, steamPressure > 0.01)
            setChanged()
            return
        }

        val waterCoverage = (consumedMb / COOLANT_COST_MB.toDouble()).coerceIn(0.0, 1.0)
        // The 0.05 floor matters only when little water was found; for example, 1 mB on a 1-pipe
        // route would otherwise give 0.005.
        val efficiency = (lengthFactor * waterCoverage).coerceIn(0.05, 1.0)
        val condensed = process * efficiency

        val residual = process - condensed
        // All processed steam leaves the valve, including the residual part that is handed to the
        // exhaust uncondensed.
        steamPressure -= process
        baseTempC = (baseTempC - condensed * 0.9).coerceAtLeast(-40.0)
        route.output.receiveFromCooling(condensed, residual, baseTempC)

        LogicNetwork.setActive(level, pos, state, true)
        setChanged()
    }

    override fun canConnectSteam(side: Direction): Boolean = true

    override fun steamNodeForSide(side: Direction): SteamNode? {
        val facing = blockState.getValue(MachineBlock.FACING)
        // Only the facing side outputs; the other five sides all share the input node.
        return if (side == facing) outputNode else inputNode
    }

    /**
     * Breadth-first walk that returns the first exhaust reached. The first step checks any
     * neighbouring block, so an exhaust touching the origin is found directly. Only cooling pipes
     * are expanded, and nodes deeper than MAX_ROUTE_LENGTH stop the walk.
     */
    private fun nearestExhaust(level: ServerLevel, origin: BlockPos): CoolingExhaustValveBlockEntity? {
        val queue: ArrayDeque<Pair<BlockPos, Int>> = ArrayDeque()
        val visited = HashSet<BlockPos>()
        queue.add(origin to 0)
        visited.add(origin)

        while (queue.isNotEmpty()) {
            val (current, depth) = queue.removeFirst()
            if (depth > MAX_ROUTE_LENGTH) continue

            for (direction in Direction.values()) {
                val next = current.relative(direction)
                if (!visited.add(next)) continue

                val candidate = level.getBlockEntity(next)
                if (candidate is CoolingExhaustValveBlockEntity) {
                    return candidate
                }

                val pipe = level.getBlockEntity(next) as? FluidPipeBlockEntity ?: continue
                if (pipe.pipeKind.isCoolingRoutePipe()) {
                    queue.add(next to (depth + 1))
                }
            }
        }

        return null
    }

    /**
     * Breadth-first search seeded only with cooling pipes beside the valve, so an exhaust touching
     * the valve itself is never a route. Each pipe is marked visited when it is queued, so it lies
     * on one path only. The whole reachable network is searched, and the shortest route wins.
     */
    private fun findCoolingRoute(level: ServerLevel, origin: BlockPos): CoolingRoute? {
        data class Node(
            val pos: BlockPos,
            val length: Int,
            val path: List<BlockPos>
        )

        val queue: ArrayDeque<Node> = ArrayDeque()
        val visited = HashSet<BlockPos>()
        var best: CoolingRoute? = null

        for (dir in Direction.values()) {
            val pipePos = origin.relative(dir)
            val pipe = level.getBlockEntity(pipePos) as? FluidPipeBlockEntity ?: continue
            if (!pipe.pipeKind.isCoolingRoutePipe()) continue
            queue.add(Node(pipePos, 1, listOf(pipePos)))
            visited.add(pipePos)
        }

        while (queue.isNotEmpty()) {
            val node = queue.removeFirst()
            // Nodes past 64 are dropped before their neighbours are checked, so no route is longer
            // than 64 pipes.
            if (node.length > MAX_ROUTE_LENGTH) continue

            for (dir in Direction.values()) {
                val nextPos = node.pos.relative(dir)
                val exhaust = level.getBlockEntity(nextPos) as? CoolingExhaustValveBlockEntity
                if (exhaust != null) {
                    val candidate = CoolingRoute(exhaust, node.length, node.path)
                    // When two routes are equally long, the one with more pipes currently holding
                    // fluid wins. For example, a route with 3 filled pipes beats one with 2.
                    if (best == null || candidate.pathLength < best.pathLength ||
                        (candidate.pathLength == best.pathLength && candidate.availablePipes(level) > best.availablePipes(level))) {
                        best = candidate
                    }
                    // Exhausts end a path and are never walked through.
                    continue
                }

                if (visited.contains(nextPos)) continue
                val pipe = level.getBlockEntity(nextPos) as? FluidPipeBlockEntity ?: continue
                if (!pipe.pipeKind.isCoolingRoutePipe()) continue
                visited.add(nextPos)
                // Each node gets a fresh copy of the path with this pipe added.
                queue.add(Node(nextPos, node.length + 1, node.path + nextPos))
            }
        }

        return best
    }

    override fun loadAdditional(tag: CompoundTag, registries: HolderLookup.Provider) {
        super.loadAdditional(tag, registries)
        // Clamping here restores the ranges that the nodes and mixing rely on.
        steamPressure = tag.getDouble("Steam").coerceIn(0.0, STEAM_CAPACITY)
        baseTempC = tag.getDouble("BaseTempC").coerceIn(-120.0, 1200.0)
    }

    override fun saveAdditional(tag: CompoundTag, registries: HolderLookup.Provider) {
        super.saveAdditional(tag, registries)
        tag.putDouble("Steam", steamPressure)
        tag.putDouble("BaseTempC", baseTempC)
    }

    private data class CoolingRoute(
        val output: CoolingExhaustValveBlockEntity,
        val pathLength: Int,
        val pipePositions: List<BlockPos>
    ) {
        /**
         * Counts pipes holding any fluid amount above zero, not only water.
         */
        fun availablePipes(level: ServerLevel): Int = pipePositions.count { pos ->
            val pipe = level.getBlockEntity(pos) as? FluidPipeBlockEntity
            (pipe?.fluidAmount ?: 0) > 0
        }
    }

    companion object {
        private const val STEAM_CAPACITY = 256.0
        private const val MAX_PROCESS_PER_TICK = 16.0
        private const val COOLANT_COST_MB = 20
        private const val FULL_COOL_LENGTH = 16
        private const val MAX_ROUTE_LENGTH = 64
    }

    /**
     * Only these two kinds carry a route; all other pipe kinds stop the search.
     */
    private fun FluidPipeKind.isCoolingRoutePipe(): Boolean {
        return this == FluidPipeKind.COOLING_INPUT || this == FluidPipeKind.COOLING_CORE
    }

    /**
     * Walks the pipes in path order, starting next to the valve, and takes water until the amount
     * is met. Pipes holding 5, 0 and 30 with 20 asked yield 5 + 0 + 15 = 20.
     */
    private fun consumeRouteCoolant(level: ServerLevel, pipePositions: List<BlockPos>, amount: Int): Int {
        var remaining = amount
        var consumed = 0

        for (pipePos in pipePositions) {
            if (remaining <= 0) break
            val pipe = level.getBlockEntity(pipePos) as? FluidPipeBlockEntity ?: continue
            val taken = pipe.extractFluid(FluidKind.WATER, remaining)
            remaining -= taken
            consumed += taken
        }

        return consumed
    }
}
