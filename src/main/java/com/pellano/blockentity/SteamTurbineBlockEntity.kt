/*
 * Pulls steam from the neighbouring node behind the turbine and passes it on to the node in front,
 * then turns the pressure gap and flow into Create rotation speed, stress capacity and stored FE.
 * serverTick does all the work on the server, at most once per five game ticks. It moves steam
 * from input to output first, then drains or vents the chamber. From the flow it sets target speed
 * and capacity, smooths or decays them toward those targets, and then updates FE, temperature and
 * save marking. The two steam nodes and serverTick share chamberPressure and baseTempC through
 * receiveInternal and extractInternal, while the energy storage shares energyFe.
 */
package com.pellano.blockentity

import com.pellano.block.MachineBlock
import com.pellano.logic.LogicNetwork
import com.pellano.registry.AeroRegistries
import com.pellano.steam.SidedSteamNodeProvider
import com.pellano.steam.SteamConnectable
import com.pellano.steam.SteamNetwork
import com.pellano.steam.SteamNode
import com.pellano.steam.SteamThermodynamics
import com.pellano.util.DisplayFormats
import com.simibubi.create.api.equipment.goggles.IHaveGoggleInformation
import com.simibubi.create.content.kinetics.base.GeneratingKineticBlockEntity
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour
import net.minecraft.core.BlockPos
import net.minecraft.core.Direction
import net.minecraft.core.HolderLookup
import net.minecraft.nbt.CompoundTag
import net.minecraft.network.chat.Component
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.level.block.state.BlockState
import net.neoforged.neoforge.energy.IEnergyStorage
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * Only two faces carry steam: the face opposite FACING takes steam in, and the FACING face gives
 * it out.
 */
class SteamTurbineBlockEntity(
    pos: BlockPos,
    state: BlockState
) : GeneratingKineticBlockEntity(AeroRegistries.STEAM_TURBINE_ENTITY.get(), pos, state), SteamConnectable, SidedSteamNodeProvider,
    IHaveGoggleInformation {
    companion object {
        /**
         * The chamber's steam amount and its pressure are the same number, kept between 0 and this
         * value by receiveInternal, extractInternal and read.
         */
        private const val STEAM_CAPACITY = 256.0
        /**
         * The per-tick limits are multiplied by WORK_INTERVAL_TICKS, so one batch moves at most 24
         * × 5 = 120 units.
         */
        private const val MAX_INPUT_PER_TICK = 24.0
        private const val MAX_OUTPUT_PER_TICK = 24.0

        private const val INPUT_PULL_FACTOR = 0.5
        private const val PRESSURE_EPSILON = 0.01
        private const val TEMPERATURE_DROP_PER_PRESSURE = 0.8

        private const val SPEED_PER_PRESSURE = 1.25
        private const val SPEED_PER_FLOW = 2.0
        private const val CAPACITY_PER_FLOW = 24.0
        private const val RESPONSE_FACTOR = 0.35f
        private const val MAX_GENERATED_SPEED = 256f
        private const val MAX_STRESS_CAPACITY = 256f

        /**
         * Each unit of steam moved in a batch adds 64 FE, truncated to an integer and capped at
         * MAX_ENERGY.
         */
        private const val FE_PER_STEAM = 64.0
        private const val MAX_ENERGY = 100000
        private const val WORK_INTERVAL_TICKS = 5L
        private const val SAVE_MARK_INTERVAL_TICKS = 100L
        private const val SPEED_DECAY = 0.92f
        private const val CAPACITY_DECAY = 0.92f
    }

    private var chamberPressure = 0.0
    private var baseTempC = 100.0
    private var generatedSpeed = 0f
    private var generatedCapacity = 0f
    private var energyFe = 0
    private var prevPressureSave = 0.0
    private var prevTempSave = 100.0
    private var prevSpeedSave = 0f
    private var prevCapacitySave = 0f
    private var lastAirflowBps = 0.0

    /**
     * Starting at -1 lets the first server tick do work at once instead of waiting a full
     * interval.
     */
    private var lastWorkTick = -1L
    private var lastSaveMarkTick = 0L

    /**
     * Only takes steam in, filling the chamber up to STEAM_CAPACITY.
     */
    private val inputNode = object : SteamNode {
        override fun receiveSteam(amount: Double): Double = receiveInternal(amount)
        override fun extractSteam(amount: Double): Double = 0.0
        override val pressure: Double get() = chamberPressure
        override val steamCapacity: Double get() = STEAM_CAPACITY
        override val baseTemperatureC: Double get() = baseTempC
        // Subtracting acceptedAmount weighs the old temperature by the chamber content before the
        // receive, since the caller notifies after receiveSteam, as serverTick does with its own
        // output.
        override fun notifyIncomingTemperature(acceptedAmount: Double, sourceTemperatureC: Double) {
            baseTempC = SteamThermodynamics
                .mixedTemperatureC(baseTempC, chamberPressure - acceptedAmount, sourceTemperatureC, acceptedAmount)
                .coerceIn(-120.0, 2000.0)
        }
    }

    private val outputNode = object : SteamNode {
        override fun receiveSteam(amount: Double): Double = 0.0
        override fun extractSteam(amount: Double): Double = extractInternal(amount)
        override val pressure: Double get() = chamberPressure
        override val steamCapacity: Double get() = STEAM_CAPACITY
        override val baseTemperatureC: Double get() = baseTempC
    }

    /**
     * Hands out the FE the turbine has made through the energy capability, and takes none in.
     */
    val energyStorage: IEnergyStorage = object : IEnergyStorage {
        override fun receiveEnergy(toReceive: Int, simulate: Boolean): Int = 0
        // Negative requests count as 0, and a simulated call only reports. For example, asking 500
        // with 300 stored returns 300 and leaves energyFe at 0.
        override fun extractEnergy(toExtract: Int, simulate: Boolean): Int {
            val extracted = min(toExtract.coerceAtLeast(0), energyFe)
            if (!simulate && extracted > 0) {
                energyFe -= extracted
                setChanged()
            }
            return extracted
        }
        override fun getEnergyStored(): Int = energyFe
        override fun getMaxEnergyStored(): Int = MAX_ENERGY
        override fun canExtract(): Boolean = true
        override fun canReceive(): Boolean = false
    }

    override fun addBehaviours(behaviours: MutableList<BlockEntityBehaviour>) = Unit

    override fun tick() {
        super.tick()
        // tick runs on both sides, but steam, speed and energy change only on the server.
        val serverLevel = level as? ServerLevel ?: return
        serverTick(serverLevel, blockPos, blockState)
    }

    /**
     * updateGeneratedRotation reads this when serverTick changes generatedCapacity.
     */
    override fun calculateAddedStressCapacity(): Float = generatedCapacity

    fun serverTick(level: ServerLevel, pos: BlockPos, state: BlockState) {
        if (level.gameTime - lastWorkTick < WORK_INTERVAL_TICKS) return
        lastWorkTick = level.gameTime

        val facing = state.getValue(MachineBlock.FACING)
        val input = SteamNetwork.neighboringNode(level, pos, facing.opposite)
        val output = SteamNetwork.neighboringNode(level, pos, facing)

        // With no input node the gap is measured from the chamber, but the transfer below still
        // needs a real input.
        val inPressure = input?.pressure ?: chamberPressure
        val outPressure = output?.pressure ?: 0.0
        // With no output node, room downstream counts as unlimited.
        val outFree = output?.let { (it.steamCapacity - it.pressure).coerceAtLeast(0.0) } ?: Double.POSITIVE_INFINITY

        var movedThroughTurbine = 0.0
        if (input != null && inPressure > outPressure + PRESSURE_EPSILON && outFree > 0.0) {
            val drop = inPressure - outPressure
            // Example: an input at 100, an output at 20 and 200 free gives drop 80 and request
            // min(120, min(40, 200)) = 40.
            val request = min(MAX_INPUT_PER_TICK * WORK_INTERVAL_TICKS, min(drop * INPUT_PULL_FACTOR, outFree))
            val extracted = input.extractSteam(request)
            if (extracted > 0.0) {
                val sourceTempC = input.steamTemperatureC
                // The passing steam is mixed into the chamber temperature, weighted by the current
                // chamber amount, before it leaves.
                baseTempC = SteamThermodynamics
                    .mixedTemperatureC(baseTempC, chamberPressure, sourceTempC, extracted)
                    .coerceIn(-120.0, 2000.0)
                val turbineExhaustTemp = turbineExhaustTemperatureC(sourceTempC, drop)

                // With no output, all extracted steam counts as accepted and leaves the turbine.
                val accepted = if (output != null) output.receiveSteam(extracted) else extracted
                if (accepted > 0.0) {
                    output?.notifyIncomingTemperature(accepted, turbineExhaustTemp)
                }
                movedThroughTurbine += accepted

                // Steam the output refused spills back into the chamber, up to its free room.
                val leftover = extracted - accepted
                if (leftover > 0.0) {
                    receiveInternal(leftover)
                }
            }
        }

        // The second stage drains the chamber toward the output. For example, a chamber at 100 and
        // an output at 40 request 60 × 0.75 = 45.
        movedThroughTurbine += if (output != null && chamberPressure > output.pressure) {
            val request = min(MAX_OUTPUT_PER_TICK * WORK_INTERVAL_TICKS, (chamberPressure - output.pressure) * 0.75)
            val extracted = extractInternal(request)
            val accepted = output.receiveSteam(extracted)
            if (accepted < extracted) {
                receiveInternal(extracted - accepted)
            }
            accepted
        } else if (output == null && chamberPressure > 0.1) {
            extractInternal(min(MAX_OUTPUT_PER_TICK * WORK_INTERVAL_TICKS, chamberPressure * 0.2))
        } else {
            0.0
        }

        // Example: 40 moved over 5 ticks is 8 per tick, shown as 160 per second at 20 ticks per
        // second.
        val flowPerTick = movedThroughTurbine / WORK_INTERVAL_TICKS.toDouble()
        lastAirflowBps = flowPerTick * 20.0

        val pressureGap = (inPressure - outPressure).coerceAtLeast(0.0)
        // Example: a gap of 80 and a flow of 8 per tick give 80 × 1.25 + 8 × 2 = 116.
        val targetSpeed = if (pressureGap > PRESSURE_EPSILON && flowPerTick > 0.0) {
            (pressureGap * SPEED_PER_PRESSURE + flowPerTick * SPEED_PER_FLOW)
                .toFloat()
                .coerceIn(0f, MAX_GENERATED_SPEED)
        } else {
            0f
        }
        // Capacity is only provided while the turbine is spinning from steam flow.
        val targetCapacity = if (targetSpeed > 0.1f) {
            (flowPerTick * CAPACITY_PER_FLOW)
                .toFloat()
                .coerceIn(0f, MAX_STRESS_CAPACITY)
        } else {
            0f
        }

        // Without airflow, speed and capacity decay gradually instead of smoothing.
        val newSpeed = when {
            // Decays by 8% per batch. Changes only apply past the thresholds below, so once a step
            // would fall under them, for example speed below about 0.625 or capacity below about
            // 1.25, the value drops to 0 instead and the spin-down ends at rest.
            targetSpeed <= 0f && generatedSpeed > 0f ->
                (generatedSpeed * SPEED_DECAY).coerceAtLeast(0f).takeIf { generatedSpeed - it > 0.05f } ?: 0f
            else -> smoothTowards(generatedSpeed, targetSpeed, RESPONSE_FACTOR)
        }
        // A capacity step must exceed 0.1, against 0.05 for speed.
        val newCapacity = when {
            targetCapacity <= 0f && generatedCapacity > 0f ->
                (generatedCapacity * CAPACITY_DECAY).coerceAtLeast(0f).takeIf { generatedCapacity - it > 0.1f } ?: 0f
            else -> smoothTowards(generatedCapacity, targetCapacity, RESPONSE_FACTOR)
        }
        // Both fields update together if either step passes its threshold. Smoothing stops short
        // once neither does, about 0.14 from the target for speed and 0.29 for capacity at factor
        // 0.35.
        if (abs(newSpeed - generatedSpeed) > 0.05f || abs(newCapacity - generatedCapacity) > 0.1f) {
            generatedSpeed = newSpeed
            generatedCapacity = newCapacity
            updateGeneratedRotation()
        }

        if (movedThroughTurbine > 0.0) {
            // Example: 40 units moved add 2560 FE.
            energyFe = (energyFe + (movedThroughTurbine * FE_PER_STEAM).toInt()).coerceAtMost(MAX_ENERGY)
            // Lower exhaust temperature after expansion work.
            baseTempC = (baseTempC - movedThroughTurbine * 0.2).coerceAtLeast(
                max(20.0, output?.steamTemperatureC ?: 20.0)
            )
        }

        // The turbine reports active while it still spins above 1 or holds steam above 1, even
        // with no flow.
        val active = generatedSpeed > 1f || chamberPressure > 1.0
        LogicNetwork.setActive(level, pos, state, active)

        // Each tracked value is compared with the value recorded at the last save mark.
        val changed = abs(chamberPressure - prevPressureSave) > 0.25 ||
            abs(baseTempC - prevTempSave) > 1.0 ||
            abs(generatedSpeed - prevSpeedSave) > 0.01f ||
            abs(generatedCapacity - prevCapacitySave) > 0.01f

        if (changed) {
            // Saving is marked at most once per 100 ticks. The recorded values update only with
            // the mark, so a change skipped here is saved once the window has passed.
            if (level.gameTime - lastSaveMarkTick >= SAVE_MARK_INTERVAL_TICKS) {
                prevPressureSave = chamberPressure
                prevTempSave = baseTempC
                prevSpeedSave = generatedSpeed
                prevCapacitySave = generatedCapacity
                lastSaveMarkTick = level.gameTime
                setChanged()
            }
        }
    }

    override fun getGeneratedSpeed(): Float = generatedSpeed

    /**
     * Only the front and back faces connect, matching the faces steamNodeForSide serves.
     */
    override fun canConnectSteam(side: Direction): Boolean {
        val facing = blockState.getValue(MachineBlock.FACING)
        return side == facing || side == facing.opposite
    }

    override fun steamNodeForSide(side: Direction): SteamNode? {
        val facing = blockState.getValue(MachineBlock.FACING)
        return when (side) {
            facing.opposite -> inputNode
            facing -> outputNode
            else -> null
        }
    }

    /**
     * Example: a chamber at 250 asked to take 20 accepts 6 and returns 6.
     */
    private fun receiveInternal(amount: Double): Double {
        val accepted = min(amount.coerceAtLeast(0.0), (STEAM_CAPACITY - chamberPressure).coerceAtLeast(0.0))
        chamberPressure += accepted
        return accepted
    }

    /**
     * Returns no more than the chamber holds, so the chamber never goes below 0.
     */
    private fun extractInternal(amount: Double): Double {
        val extracted = min(amount.coerceAtLeast(0.0), chamberPressure)
        chamberPressure -= extracted
        return extracted
    }

    /**
     * One step covers 35% of the gap. Example: going from 0 toward 116 gives 40.6.
     */
    private fun smoothTowards(current: Float, target: Float, factor: Float): Float = current + (target - current) * factor

    private fun turbineExhaustTemperatureC(sourceTemperatureC: Double, pressureDrop: Double): Double {
        // The cooling is held between 5 and 180 degrees. Example: a pressure drop of 80 cools by
        // 64, so a 200 °C source exhausts at 136 °C.
        val drop = (pressureDrop * TEMPERATURE_DROP_PER_PRESSURE).coerceIn(5.0, 180.0)
        return (sourceTemperatureC - drop).coerceIn(20.0, 2000.0)
    }

    override fun read(tag: CompoundTag, registries: HolderLookup.Provider, clientPacket: Boolean) {
        super.read(tag, registries, clientPacket)
        // Each loaded value is clamped to the range the tick keeps, so a changed or hand-edited
        // tag cannot push state out of range.
        chamberPressure = tag.getDouble("Pressure").coerceIn(0.0, STEAM_CAPACITY)
        baseTempC = tag.getDouble("BaseTempC").coerceIn(-120.0, 2000.0)
        generatedSpeed = tag.getFloat("GeneratedSpeed").coerceIn(0f, MAX_GENERATED_SPEED)
        generatedCapacity = tag.getFloat("GeneratedCapacity").coerceIn(0f, MAX_STRESS_CAPACITY)
        energyFe = tag.getInt("EnergyFe").coerceIn(0, MAX_ENERGY)
        lastAirflowBps = tag.getDouble("AirflowBps").coerceAtLeast(0.0)
    }

    /**
     * These keys must match those read in read.
     */
    override fun write(tag: CompoundTag, registries: HolderLookup.Provider, clientPacket: Boolean) {
        super.write(tag, registries, clientPacket)
        tag.putDouble("Pressure", chamberPressure)
        tag.putDouble("BaseTempC", baseTempC)
        tag.putFloat("GeneratedSpeed", generatedSpeed)
        tag.putFloat("GeneratedCapacity", generatedCapacity)
        tag.putInt("EnergyFe", energyFe)
        tag.putDouble("AirflowBps", lastAirflowBps)
    }

    override fun addToGoggleTooltip(tooltip: MutableList<Component>, isPlayerSneaking: Boolean): Boolean {
        // lastAirflowBps is saved with the other fields so the airflow line still has a value
        // after loading.
        tooltip.add(Component.translatable("goggles.pellano.steam_turbine.airflow", DisplayFormats.flow(lastAirflowBps)))
        tooltip.add(Component.translatable("goggles.pellano.steam_turbine.speed", String.format("%.1f", generatedSpeed)))
        tooltip.add(Component.translatable("goggles.pellano.steam_turbine.capacity", String.format("%.1f", generatedCapacity)))
        return true
    }
}
