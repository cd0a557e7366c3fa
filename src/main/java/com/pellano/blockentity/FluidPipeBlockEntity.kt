/*
 * Stores water in a pipe and, for the cooling input and core kinds, steam pressure with a
 * temperature. Each server tick, cooling input and core pipes first condense steam into water. The
 * water goes to adjacent cooling output pipes or fluid handlers. Every kind then spreads water
 * with FluidNetwork.distribute, updates the ACTIVE block state and sends throttled client updates.
 * Water enters and leaves through the FluidNode methods and through a single-tank IFluidHandler,
 * which both end in receiveFluid and extractFluid. saveAdditional writes the state, and the client
 * update tag reuses it, while loadAdditional reads it back with clamping.
 */
package com.pellano.blockentity

import com.pellano.block.FluidPipeBlock
import com.pellano.block.FluidPipeKind
import com.pellano.fluid.FluidKind
import com.pellano.fluid.FluidNetwork
import com.pellano.fluid.FluidNode
import com.pellano.registry.AeroRegistries
import com.pellano.steam.SidedSteamNodeProvider
import com.pellano.steam.SteamConnectable
import com.pellano.steam.SteamNode
import com.pellano.steam.SteamThermodynamics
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
import net.minecraft.world.level.material.Fluids
import net.neoforged.neoforge.capabilities.Capabilities
import net.neoforged.neoforge.fluids.FluidStack
import net.neoforged.neoforge.fluids.capability.IFluidHandler

/**
 * The kind starts as the constructor argument (BASIC by default) and is replaced by the saved kind
 * in loadAdditional.
 */
class FluidPipeBlockEntity(
    pos: BlockPos,
    state: BlockState,
    private var kind: FluidPipeKind = FluidPipeKind.BASIC,
) : BlockEntity(AeroRegistries.COOLING_PIPE_ENTITY.get(), pos, state), FluidNode, SteamNode, SteamConnectable, SidedSteamNodeProvider, IFluidHandler, IHaveGoggleInformation {
    /**
     * Fixed to WATER, so receiveFluid and extractFluid return 0 for any other FluidKind.
     */
    override val fluidKind: FluidKind = FluidKind.WATER
    override var fluidAmount: Int = 0
        private set
    override var pressure: Double = 0.0
        private set
    private var baseTempC: Double = 100.0
    /**
     * The three prev fields hold the values last sent to clients, which serverTick compares
     * against to decide whether anything changed.
     */
    private var prevWaterSave: Int = 0
    private var prevPressureSave: Double = 0.0
    private var prevTempSave: Double = 100.0
    private var lastClientSyncTick = 0L

    /**
     * BASIC pipes hold 2000 mB and every other kind holds 1000 mB.
     */
    override val fluidCapacity: Int get() = if (kind == FluidPipeKind.BASIC) 2000 else 1000
    /**
     * Only cooling input and core pipes hold steam, so loadAdditional clamps a saved pressure to 0
     * for the other kinds.
     */
    override val steamCapacity: Double get() = if (kind == FluidPipeKind.COOLING_INPUT || kind == FluidPipeKind.COOLING_CORE) 32.0 else 0.0
    override val baseTemperatureC: Double get() = baseTempC
    val pipeKind: FluidPipeKind get() = kind
    /**
     * The side is ignored, so a cooling input or core pipe connects steam on all six faces.
     */
    override fun canConnectSteam(side: Direction): Boolean = kind == FluidPipeKind.COOLING_INPUT || kind == FluidPipeKind.COOLING_CORE
    override fun steamNodeForSide(side: Direction): SteamNode? = if (canConnectSteam(side)) this else null

    fun serverTick(level: ServerLevel, pos: BlockPos, state: BlockState) {
        // COOLING_INPUT and COOLING_CORE run the same steps, and condensing comes before
        // distribution so that the coolant check sees this tick's water before any is passed on.
        when (kind) {
            FluidPipeKind.BASIC -> FluidNetwork.distribute(level, pos, this, FLUID_TRANSFER_PER_TICK)
            FluidPipeKind.COOLING_INPUT -> {
                condenseSteam(level, pos)
                FluidNetwork.distribute(level, pos, this, FLUID_TRANSFER_PER_TICK)
            }
            FluidPipeKind.COOLING_CORE -> {
                condenseSteam(level, pos)
                FluidNetwork.distribute(level, pos, this, FLUID_TRANSFER_PER_TICK)
            }
            FluidPipeKind.COOLING_OUTPUT -> FluidNetwork.distribute(level, pos, this, FLUID_TRANSFER_PER_TICK)
        }
        updateActive(level, pos, state)
        // The 0.001 tolerance stops floating-point drift from counting as a change. The prev*
        // fields are updated when clients are sent the change.
        val dirty = fluidAmount != prevWaterSave || abs(pressure - prevPressureSave) > 0.001 || abs(baseTempC - prevTempSave) > 0.001
        if (dirty) {
            setChanged()
            // Client updates go out at most once every 5 game ticks. setChanged still runs on
            // every tick until then.
            if (level.gameTime - lastClientSyncTick >= CLIENT_SYNC_INTERVAL_TICKS) {
                prevWaterSave = fluidAmount
                prevPressureSave = pressure
                prevTempSave = baseTempC
                lastClientSyncTick = level.gameTime
                level.sendBlockUpdated(pos, state, state, Block.UPDATE_CLIENTS)
            }
        }
    }

    /**
     * Accepts at most the free space, so with 800 of 2000 mB held, an offer of 1500 returns 1200.
     */
    override fun receiveFluid(kind: FluidKind, amount: Int): Int {
        if (kind != fluidKind || amount <= 0) return 0
        val accepted = minOf(amount, fluidCapacity - fluidAmount)
        if (accepted > 0) {
            fluidAmount += accepted
            setChanged()
        }
        return accepted
    }

    override fun extractFluid(kind: FluidKind, amount: Int): Int {
        if (kind != fluidKind || amount <= 0) return 0
        val extracted = minOf(amount, fluidAmount)
        if (extracted <= 0) return 0
        fluidAmount -= extracted
        setChanged()
        return extracted
    }

    /**
     * Unlike the water methods this does not call setChanged, so the pressure change is saved only
     * once serverTick's dirty check notices it. Example: with 30 of 32 held, an offer of 5 accepts
     * 2.
     */
    override fun receiveSteam(amount: Double): Double {
        if ((kind != FluidPipeKind.COOLING_INPUT && kind != FluidPipeKind.COOLING_CORE) || amount <= 0.0) return 0.0
        val accepted = minOf(amount, steamCapacity - pressure)
        pressure += accepted
        return accepted
    }

    override fun notifyIncomingTemperature(acceptedAmount: Double, sourceTemperatureC: Double) {
        // receiveSteam has already added the accepted steam, so the steam held before it is what
        // remains without it. This uses the same -120 to 1200 °C range that loadAdditional applies.
        baseTempC = SteamThermodynamics.mixedTemperatureC(baseTempC, pressure - acceptedAmount, sourceTemperatureC, acceptedAmount).coerceIn(-120.0, 1200.0)
    }

    /**
     * Returns at most the stored pressure and never lets it go below zero.
     */
    override fun extractSteam(amount: Double): Double {
        if ((kind != FluidPipeKind.COOLING_INPUT && kind != FluidPipeKind.COOLING_CORE) || amount <= 0.0) return 0.0
        val extracted = minOf(amount, pressure)
        pressure -= extracted
        return extracted
    }

    // Condenses stored steam into water, spending coolant and cooling the pipe.
    private fun condenseSteam(level: ServerLevel, pos: BlockPos) {
        // No condensation happens without stored steam and at least 20 mB of coolant. Because
        // pressure is positive past this check, steamCondensed below is always positive.
        if (pressure <= 0.0 || fluidAmount < COOLANT_COST_MB) return
        // At most 4 units of steam condense per tick.
        val steamNeeded = minOf(pressure, 4.0)
        val steamCondensed = extractSteam(steamNeeded)
        if (steamCondensed > 0.0) {
            // Each unit condensed lowers the temperature by 0.6 °C, down to a floor of 5 °C, so
            // condensing 4 units takes 100 °C to 97.6 °C.
            baseTempC = (baseTempC - steamCondensed * 0.6).coerceAtLeast(5.0)
        }
        // The 20 mB of coolant is spent even when too little steam condenses to produce any water.
        extractFluid(FluidKind.WATER, COOLANT_COST_MB)
        // This works out to 50 mB per unit of steam, truncated, so 4 units give 200 mB while 0.01
        // units give 0.5, which truncates to 0 and ends the method.
        val producedWater = ((steamCondensed * WATER_PER_SPS_PER_SECOND) / COOLANT_COST_MB.toDouble()).toInt().coerceAtLeast(0)
        if (producedWater <= 0) return
        offerWaterToOutputPipes(level, pos, producedWater)
    }

    /**
     * Offers the water in order to neighbouring COOLING_OUTPUT pipes, then to any block exposing a
     * fluid handler, then to this pipe's own tank. Neighbours are visited in Direction.entries
     * order at each step.
     */
    private fun offerWaterToOutputPipes(level: ServerLevel, pos: BlockPos, amount: Int) {
        var remaining = amount
        val outputs = Direction.entries.mapNotNull { direction -> level.getBlockEntity(pos.relative(direction)) as? FluidPipeBlockEntity }
            .filter { it.kind == FluidPipeKind.COOLING_OUTPUT }
        for (output in outputs) {
            if (remaining <= 0) break
            remaining -= output.receiveFluid(FluidKind.WATER, remaining)
        }
        if (remaining > 0) {
            for (direction in Direction.entries) {
                if (remaining <= 0) break
                val neighborPos = pos.relative(direction)
                // The handler is requested for the neighbour's face that touches this pipe.
                val handler = level.getCapability(Capabilities.FluidHandler.BLOCK, neighborPos, direction.opposite) ?: continue
                val filled = handler.fill(FluidStack(Fluids.WATER, remaining), IFluidHandler.FluidAction.EXECUTE)
                remaining -= filled
            }
        }
        // receiveFluid only takes up to this pipe's free space, and the returned amount is not
        // used here.
        if (remaining > 0) {
            receiveFluid(FluidKind.WATER, remaining)
        }
    }

    private fun updateActive(level: ServerLevel, pos: BlockPos, state: BlockState) {
        // Pressure at or below 0.05 does not count as active, so small leftover steam leaves the
        // pipe inactive.
        val active = fluidAmount > 0 || pressure > 0.05
        // The block is set only when the ACTIVE value differs, so there is no block update on
        // unchanged ticks.
        if (state.getValue(FluidPipeBlock.ACTIVE) != active) level.setBlock(pos, state.setValue(FluidPipeBlock.ACTIVE, active), Block.UPDATE_ALL)
    }

    override fun loadAdditional(tag: CompoundTag, registries: HolderLookup.Provider) {
        super.loadAdditional(tag, registries)
        // The kind is stored by its enum ordinal. An ordinal out of range keeps the current kind,
        // while a missing tag reads as 0.
        kind = FluidPipeKind.entries.getOrElse(tag.getInt("PipeKind")) { kind }
        // The kind is loaded first because fluidCapacity and steamCapacity depend on it, and both
        // clamps below use them.
        fluidAmount = tag.getInt("WaterMb").coerceIn(0, fluidCapacity)
        pressure = tag.getDouble("Pressure").coerceIn(0.0, steamCapacity)
        baseTempC = tag.getDouble("BaseTempC").coerceIn(-120.0, 1200.0)
        // Matching the prev fields to the loaded values keeps the first tick after loading from
        // counting as a change.
        prevWaterSave = fluidAmount; prevPressureSave = pressure; prevTempSave = baseTempC
    }

    override fun saveAdditional(tag: CompoundTag, registries: HolderLookup.Provider) {
        super.saveAdditional(tag, registries)
        tag.putInt("PipeKind", kind.ordinal)
        tag.putInt("WaterMb", fluidAmount)
        tag.putDouble("Pressure", pressure)
        tag.putDouble("BaseTempC", baseTempC)
    }

    /**
     * Cooling input and core pipes add steam pressure and temperature lines below the water line,
     * and the method always returns true.
     */
    override fun addToGoggleTooltip(tooltip: MutableList<Component>, isPlayerSneaking: Boolean): Boolean {
        tooltip.add(Component.translatable("goggles.pellano.fluid_pipe.water", fluidAmount, fluidCapacity))
        if (kind == FluidPipeKind.COOLING_INPUT || kind == FluidPipeKind.COOLING_CORE) {
            tooltip.add(Component.translatable("goggles.pellano.fluid_pipe.steam", "%.2f".format(pressure)))
            tooltip.add(Component.translatable("goggles.pellano.fluid_pipe.temp", "%.1f".format(steamTemperatureC)))
        }
        return true
    }

    /**
     * Only tank index 0 exists. Other indices report an empty tank with zero capacity.
     */
    override fun getTanks(): Int = 1
    override fun getFluidInTank(tank: Int): FluidStack =
        if (tank == 0 && fluidAmount > 0) FluidStack(Fluids.WATER, fluidAmount) else FluidStack.EMPTY
    override fun getTankCapacity(tank: Int): Int = if (tank == 0) fluidCapacity else 0
    override fun isFluidValid(tank: Int, stack: FluidStack): Boolean = tank == 0 && stack.fluid == Fluids.WATER
    /**
     * A simulated fill returns the same amount as an executed one without changing the stored
     * water.
     */
    override fun fill(resource: FluidStack, action: IFluidHandler.FluidAction): Int {
        if (resource.isEmpty || resource.fluid != Fluids.WATER) return 0
        val accepted = minOf(resource.amount, fluidCapacity - fluidAmount)
        if (accepted <= 0) return 0
        if (action.execute()) receiveFluid(FluidKind.WATER, accepted)
        return accepted
    }
    /**
     * Any water request is served from the one tank, and the amount is capped at what is held.
     */
    override fun drain(resource: FluidStack, action: IFluidHandler.FluidAction): FluidStack {
        if (resource.isEmpty || resource.fluid != Fluids.WATER || fluidAmount <= 0) return FluidStack.EMPTY
        val drained = minOf(resource.amount, fluidAmount)
        if (drained <= 0) return FluidStack.EMPTY
        if (action.execute()) extractFluid(FluidKind.WATER, drained)
        return FluidStack(Fluids.WATER, drained)
    }
    /**
     * Unlike the resource-based drain, a drained amount of 0 cannot reach the return, because both
     * values are already known to be positive.
     */
    override fun drain(maxDrain: Int, action: IFluidHandler.FluidAction): FluidStack {
        if (maxDrain <= 0 || fluidAmount <= 0) return FluidStack.EMPTY
        val drained = minOf(maxDrain, fluidAmount)
        if (action.execute()) extractFluid(FluidKind.WATER, drained)
        return FluidStack(Fluids.WATER, drained)
    }

    override fun getUpdatePacket(): ClientboundBlockEntityDataPacket = ClientboundBlockEntityDataPacket.create(this)
    /**
     * Clients receive the full saved state, so the client-side loadAdditional applies the same
     * clamping.
     */
    override fun getUpdateTag(registries: HolderLookup.Provider): CompoundTag = CompoundTag().also { saveAdditional(it, registries) }

    companion object {
        /**
         * Coolant in mB spent for each tick in which condensation happens, and also the divisor in
         * the produced-water formula.
         */
        private const val COOLANT_COST_MB = 20
        private const val WATER_PER_SPS_PER_SECOND = 1000.0
        /**
         * The per-tick amount passed to FluidNetwork.distribute.
         */
        private const val FLUID_TRANSFER_PER_TICK = 1000
        /**
         * The minimum number of game ticks between client updates while the state keeps changing.
         */
        private const val CLIENT_SYNC_INTERVAL_TICKS = 5L
    }
}
