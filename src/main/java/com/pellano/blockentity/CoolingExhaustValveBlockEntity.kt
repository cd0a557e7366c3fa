/*
 * Buffers condensed water and residual steam handed over by cooling code, then empties both
 * buffers into neighboring blocks on each server tick. receiveFromCooling fills the buffers, and
 * serverTick sends steam to the neighboring steam node with the lowest pressure and water to
 * adjacent fluid nodes and fluid-handler capabilities. Other blocks can also pull steam through
 * outputNode, pull water through extractFluid or the IFluidHandler drain methods, or add water
 * with fill. Each change goes through markDirtyIfNeeded, which flags the entity for saving only
 * past a small threshold, and loading clamps every value back into range.
 */
package com.pellano.blockentity

import com.pellano.block.FluidPipeKind
import com.pellano.block.MachineBlock
import com.pellano.fluid.FluidKind
import com.pellano.fluid.FluidNode
import com.pellano.logic.LogicNetwork
import com.pellano.registry.AeroRegistries
import com.pellano.steam.SidedSteamNodeProvider
import com.pellano.steam.SteamConnectable
import com.pellano.steam.SteamNetwork
import com.pellano.steam.SteamNode
import com.pellano.steam.SteamThermodynamics
import kotlin.math.abs
import net.minecraft.core.BlockPos
import net.minecraft.core.Direction
import net.minecraft.core.HolderLookup
import net.minecraft.nbt.CompoundTag
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.level.block.entity.BlockEntity
import net.minecraft.world.level.block.state.BlockState
import net.minecraft.world.level.material.Fluids
import net.neoforged.neoforge.capabilities.Capabilities
import net.neoforged.neoforge.fluids.FluidStack
import net.neoforged.neoforge.fluids.capability.IFluidHandler

class CoolingExhaustValveBlockEntity(
    pos: BlockPos,
    state: BlockState,
) : BlockEntity(AeroRegistries.COOLING_EXHAUST_VALVE_ENTITY.get(), pos, state), SteamConnectable, SidedSteamNodeProvider, FluidNode, IFluidHandler {
    /**
     * Amount of stored steam, which is also reported as pressure. It is kept within
     * 0..STEAM_CAPACITY by the caps below and by the clamp on load.
     */
    private var steamPressure = 0.0
    private var steamBaseTempC = 80.0
    /**
     * Water in millibuckets, kept within 0..WATER_CAPACITY_MB.
     */
    private var waterBuffer = 0

    /**
     * Values as of the last setChanged call, compared against by markDirtyIfNeeded. These are not
     * persisted.
     */
    private var prevSteamSave = 0.0
    private var prevTempSave = 80.0
    private var prevWaterSave = 0

    /**
     * The same node is returned for every side. It refuses incoming steam, and extracting from it
     * draws down the shared steamPressure.
     */
    private val outputNode = object : SteamNode {
        override val pressure: Double get() = steamPressure
        override val steamCapacity: Double get() = STEAM_CAPACITY
        override val baseTemperatureC: Double get() = steamBaseTempC
        override fun receiveSteam(amount: Double): Double = 0.0
        override fun extractSteam(amount: Double): Double = extractSteamInternal(amount)
    }

    override val fluidKind: FluidKind
        get() = FluidKind.WATER

    override val fluidCapacity: Int
        get() = WATER_CAPACITY_MB

    override val fluidAmount: Int
        get() = waterBuffer

    /**
     * Boundary valve for Cooling Tower flows:
     * - water goes to fluid network (or exterior fluid tanks)
     * - residual steam goes to outside steam network via SteamNetwork probing
     */
    fun receiveFromCooling(condensedSteam: Double, residualSteam: Double, residualTempC: Double) {
        // Example: condensedSteam 2.0 gives 2 × 1000 / 20 = 100 mB, while 0.01 gives 0.5, which
        // toInt truncates to 0 so nothing is added.
        val waterGain = (condensedSteam.coerceAtLeast(0.0) * WATER_MB_PER_SPS_PER_SECOND / 20.0)
            .toInt()
            .coerceAtLeast(0)
        if (waterGain > 0) {
            // Water past capacity is discarded.
            waterBuffer = (waterBuffer + waterGain).coerceAtMost(WATER_CAPACITY_MB)
        }

        if (residualSteam > 0.0) {
            // Mixing runs before the pressure is raised so that the existing amount used for
            // weighting is the amount before this delivery.
            steamBaseTempC = SteamThermodynamics.mixedTemperatureC(
                existingAmount = steamPressure,
                existingTemperatureC = steamBaseTempC,
                incomingAmount = residualSteam,
                incomingTemperatureC = residualTempC,
            ).coerceIn(-120.0, 1200.0)
            // Steam past STEAM_CAPACITY is dropped, although its temperature was already mixed in
            // above.
            steamPressure = (steamPressure + residualSteam).coerceAtMost(STEAM_CAPACITY)
        }

        markDirtyIfNeeded()
    }

    fun serverTick(level: ServerLevel, pos: BlockPos, state: BlockState) {
        val prevSteam = steamPressure
        val prevTemp = steamBaseTempC
        val prevWater = waterBuffer

        // The state must carry MachineBlock.FACING. On a pressure tie minByOrNull keeps the first
        // node in this order, so the facing side wins.
        val facing = state.getValue(MachineBlock.FACING)
        val directions = arrayOf(
            facing,
            facing.clockWise,
            facing.counterClockWise,
            facing.opposite,
            Direction.UP,
            Direction.DOWN,
        )

        val targetSteamNode = directions.asSequence()
            .mapNotNull { dir -> SteamNetwork.neighboringNode(level, pos, dir) }
            .minByOrNull { it.pressure }

        if (targetSteamNode != null && steamPressure > 0.0) {
            // Example: with 100 stored, 64 is extracted. If the target accepts 40, the other 24
            // are put back.
            val desired = minOf(MAX_STEAM_OUTPUT_PER_TICK, steamPressure)
            val extracted = extractSteamInternal(desired)
            val accepted = targetSteamNode.receiveSteam(extracted)
            if (accepted < extracted) {
                steamPressure = (steamPressure + (extracted - accepted)).coerceAtMost(STEAM_CAPACITY)
            }
        }

        if (waterBuffer > 0) {
            pushWaterToNeighbors(level, pos)
        }

        // The active flag tracks whether either buffer still holds anything, with steam counting
        // only above 0.01.
        LogicNetwork.setActive(
            level,
            pos,
            state,
            steamPressure > 0.01 || waterBuffer > 0,
        )
        // Only meaningful changes in this tick are passed on, and markDirtyIfNeeded then applies
        // its own 0.01 threshold against the last saved snapshot.
        if (abs(steamPressure - prevSteam) > 0.001 || abs(steamBaseTempC - prevTemp) > 0.001 || waterBuffer != prevWater) {
            markDirtyIfNeeded()
        }
    }

    override fun canConnectSteam(side: Direction): Boolean = true

    override fun steamNodeForSide(side: Direction): SteamNode? = outputNode

    override fun receiveFluid(kind: FluidKind, amount: Int): Int = 0

    override fun extractFluid(kind: FluidKind, amount: Int): Int {
        // Only water is offered and no input is accepted, which matches receiveFluid returning 0.
        if (kind != FluidKind.WATER || amount <= 0) return 0
        val moved = minOf(amount, waterBuffer)
        if (moved <= 0) return 0
        waterBuffer -= moved
        markDirtyIfNeeded()
        return moved
    }

    private fun extractSteamInternal(amount: Double): Double {
        val moved = minOf(amount.coerceAtLeast(0.0), steamPressure)
        steamPressure -= moved
        return moved
    }

    /**
     * Fluid pipes qualify only if they are BASIC or COOLING_OUTPUT. Any other FluidNode qualifies.
     * Otherwise a block qualifies if it exposes a block fluid handler on any side.
     */
    private fun canAcceptWaterOutput(blockEntity: BlockEntity): Boolean {
        if (blockEntity is FluidPipeBlockEntity) {
            return blockEntity.pipeKind == FluidPipeKind.BASIC
                || blockEntity.pipeKind == FluidPipeKind.COOLING_OUTPUT
        }
        if (blockEntity is FluidNode) return true
        val level = level ?: return false
        return Direction.values().any { side ->
            level.getCapability(Capabilities.FluidHandler.BLOCK, blockEntity.blockPos, side) != null
        }
    }

    private fun pushWaterToNeighbors(level: ServerLevel, pos: BlockPos) {
        // The tick's transfers work on a local copy that is written back once at the end.
        var remaining = waterBuffer

        for (side in Direction.values()) {
            if (remaining <= 0) break
            val neighbor = level.getBlockEntity(pos.relative(side)) ?: continue
            if (!canAcceptWaterOutput(neighbor)) continue
            val fluidNode = neighbor as? FluidNode ?: continue
            if (fluidNode === this) continue
            // Each neighbor is offered at most 500 mB. Example: with 1200 mB and three accepting
            // pipes, they take 500, 500 and then 200.
            val offer = minOf(remaining, MAX_WATER_OUTPUT_PER_TICK)
            val sent = fluidNode.receiveFluid(FluidKind.WATER, offer)
            remaining -= sent
        }

        // A second pass offers whatever is left to fluid-handler capabilities, queried on the face
        // that points back at this block.
        for (side in Direction.values()) {
            if (remaining <= 0) break
            val fluidHandler = level.getCapability(
                Capabilities.FluidHandler.BLOCK,
                pos.relative(side),
                side.opposite,
            ) ?: continue
            val offer = FluidStack(Fluids.WATER, minOf(remaining, MAX_WATER_OUTPUT_PER_TICK))
            val accepted = fluidHandler.fill(offer, IFluidHandler.FluidAction.EXECUTE)
            remaining -= accepted
        }

        waterBuffer = remaining
    }

    override fun loadAdditional(tag: CompoundTag, registries: HolderLookup.Provider) {
        super.loadAdditional(tag, registries)
        // Stored values are clamped on load to the same ranges that the runtime code keeps.
        steamPressure = tag.getDouble("Steam").coerceIn(0.0, STEAM_CAPACITY)
        steamBaseTempC = tag.getDouble("SteamBaseTempC").coerceIn(-120.0, 1200.0)
        waterBuffer = tag.getInt("Water").coerceIn(0, WATER_CAPACITY_MB)
    }

    override fun saveAdditional(tag: CompoundTag, registries: HolderLookup.Provider) {
        super.saveAdditional(tag, registries)
        tag.putDouble("Steam", steamPressure)
        tag.putDouble("SteamBaseTempC", steamBaseTempC)
        tag.putInt("Water", waterBuffer)
    }

    /**
     * Every mutating path calls this method. The snapshot is refreshed only when setChanged fires,
     * so small drifts add up until they cross the threshold.
     */
    private fun markDirtyIfNeeded() {
        if (abs(steamPressure - prevSteamSave) > 0.01 || abs(steamBaseTempC - prevTempSave) > 0.01 || waterBuffer != prevWaterSave) {
            prevSteamSave = steamPressure
            prevTempSave = steamBaseTempC
            prevWaterSave = waterBuffer
            setChanged()
        }
    }

    override fun getTanks(): Int = 1

    /**
     * There is a single tank at index 0, and it reports EMPTY when it holds no water.
     */
    override fun getFluidInTank(tank: Int): FluidStack {
        if (tank != 0) return FluidStack.EMPTY
        if (waterBuffer <= 0) return FluidStack.EMPTY
        return FluidStack(Fluids.WATER, waterBuffer)
    }

    override fun getTankCapacity(tank: Int): Int = if (tank == 0) WATER_CAPACITY_MB else 0

    override fun isFluidValid(tank: Int, stack: FluidStack): Boolean = tank == 0 && stack.fluid == Fluids.WATER

    /**
     * Only water is accepted. Example: with 31,800 mB stored and 500 offered, 200 is returned. A
     * simulated action returns the same figure without changing the buffer.
     */
    override fun fill(resource: FluidStack, action: IFluidHandler.FluidAction): Int {
        if (resource.isEmpty || resource.fluid != Fluids.WATER) return 0
        val space = WATER_CAPACITY_MB - waterBuffer
        val amount = minOf(resource.amount, space)
        if (amount <= 0) return 0
        if (action.execute()) {
            waterBuffer += amount
            markDirtyIfNeeded()
        }
        return amount
    }

    override fun drain(resource: FluidStack, action: IFluidHandler.FluidAction): FluidStack {
        // Only water can be drained, and the request is capped at the amount stored.
        if (resource.isEmpty || resource.fluid != Fluids.WATER || waterBuffer <= 0) return FluidStack.EMPTY
        val drained = minOf(resource.amount, waterBuffer)
        if (drained <= 0) return FluidStack.EMPTY
        if (action.execute()) {
            waterBuffer -= drained
            markDirtyIfNeeded()
        }
        return FluidStack(Fluids.WATER, drained)
    }

    override fun drain(maxDrain: Int, action: IFluidHandler.FluidAction): FluidStack {
        // This drains by amount without checking the fluid type, because the buffer only ever
        // holds water.
        if (maxDrain <= 0 || waterBuffer <= 0) return FluidStack.EMPTY
        val drained = minOf(maxDrain, waterBuffer)
        if (action.execute()) {
            waterBuffer -= drained
            markDirtyIfNeeded()
        }
        return FluidStack(Fluids.WATER, drained)
    }

    companion object {
        /**
         * Steam is measured in the same units as steamPressure and water in millibuckets. The
         * output limits apply per tick and per neighbor.
         */
        private const val STEAM_CAPACITY = 4096.0
        private const val WATER_CAPACITY_MB = 32_000
        private const val MAX_STEAM_OUTPUT_PER_TICK = 64.0
        private const val MAX_WATER_OUTPUT_PER_TICK = 500
        private const val WATER_MB_PER_SPS_PER_SECOND = 1000.0
    }
}
