/*
 * Compresses steam with the rotation the machine receives: it draws steam in from the back side,
 * compresses it, and pushes it out of the front (FACING) side. Two buffers hold the state:
 * inputPressure for raw steam and compressedSteam for output, each with its own base temperature.
 * Each server tick runs in a fixed order: suction, compression, heat absorption from neighbours,
 * output push, then clamping, cooling and the ACTIVE block-state update. Two anonymous SteamNode
 * objects expose the buffers to neighbours by side. All four values are saved to NBT.
 */
package com.pellano.blockentity

import com.pellano.block.MachineBlock
import com.pellano.heat.HeatNetwork
import com.pellano.registry.AeroRegistries
import com.pellano.steam.SidedSteamNodeProvider
import com.pellano.steam.SteamConnectable
import com.pellano.steam.SteamNetwork
import com.pellano.steam.SteamNode
import com.pellano.steam.SteamThermodynamics
import com.simibubi.create.content.kinetics.base.KineticBlockEntity
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour
import net.minecraft.core.BlockPos
import net.minecraft.core.Direction
import net.minecraft.core.HolderLookup
import net.minecraft.nbt.CompoundTag
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.level.block.state.BlockState
import kotlin.math.abs
import kotlin.math.min
import kotlin.math.pow

class SteamCompressorBlockEntity(
    pos: BlockPos,
    state: BlockState,
) : KineticBlockEntity(AeroRegistries.STEAM_COMPRESSOR_ENTITY.get(), pos, state), SteamConnectable, SidedSteamNodeProvider {
    /**
     * Output buffer. outputNode reports it as its pressure, and it is kept between 0 and
     * STEAM_CAPACITY.
     */
    private var compressedSteam = 0.0
    private var baseTempC = 100.0
    /**
     * Steam drawn from the back that is waiting to be compressed.
     */
    private var inputPressure = 0.0
    private var inputBaseTempC = 100.0

    /**
     * Node on the back side. It accepts steam only up to the free space, and both transfers return
     * the amount actually moved.
     */
    private val inputNode = object : SteamNode {
        override val pressure: Double get() = inputPressure
        override val steamCapacity: Double get() = STEAM_CAPACITY
        override val baseTemperatureC: Double get() = inputBaseTempC
        override fun receiveSteam(amount: Double): Double {
            // If the stored value were ever above capacity, the clamp keeps the free space at zero
            // so the node never accepts a negative amount.
            val accepted = min(amount, (STEAM_CAPACITY - inputPressure).coerceAtLeast(0.0))
            inputPressure += accepted
            return accepted
        }
        override fun extractSteam(amount: Double): Double {
            val extracted = min(amount, inputPressure)
            inputPressure -= extracted
            return extracted
        }
        // receiveSteam has already added the accepted steam, so it is taken out of the existing weight.
        override fun notifyIncomingTemperature(acceptedAmount: Double, sourceTemperatureC: Double) {
            inputBaseTempC = SteamThermodynamics.mixedTemperatureC(inputBaseTempC, inputPressure - acceptedAmount, sourceTemperatureC, acceptedAmount)
                .coerceIn(-120.0, 1000.0)
        }
    }

    /**
     * Front-side node. receiveSteam returns 0, so neighbours can only draw steam out of this side.
     */
    private val outputNode = object : SteamNode {
        override val pressure: Double get() = compressedSteam
        override val steamCapacity: Double get() = STEAM_CAPACITY
        override val baseTemperatureC: Double get() = baseTempC
        override fun receiveSteam(amount: Double): Double = 0.0
        override fun extractSteam(amount: Double): Double = extractCompressedSteam(amount)
    }

    override fun addBehaviours(behaviours: MutableList<BlockEntityBehaviour?>) = Unit

    override fun tick() {
        super.tick()
        // Only the server simulates steam. Client ticks do nothing past the kinetic super tick.
        val level = level as? ServerLevel ?: return
        serverTick(level, blockPos, blockState)
    }

    fun serverTick(level: ServerLevel, pos: BlockPos, state: BlockState) {
        val facing = state.getValue(MachineBlock.FACING)
        // Uses abs, so either direction of rotation compresses the same.
        val speed = abs(speed)
        val input = SteamNetwork.neighboringNode(level, pos, facing.opposite)
        val output = SteamNetwork.neighboringNode(level, pos, facing)
        // At speed 128 the gain is 0.64 per tick. It reaches the 2.0 cap at speed 400.
        val pressureGainPerTick = compressionPressureGainPerTick(speed)

        if (input != null && inputPressure < STEAM_CAPACITY && pressureGainPerTick > 0.0) {
            // The pull is the smallest of four limits. At speed 128 it is min(24, 1.78, source
            // pressure, free space).
            val pull = minOf(
                MAX_SUCTION_PER_TICK,
                pressureGainPerTick * 2.0 + 0.5,
                input.pressure,
                (STEAM_CAPACITY - inputPressure).coerceAtLeast(0.0),
            )
            if (pull > 0.0) {
                // Steam is extracted before it is offered to the buffer, and any part the buffer
                // refuses goes back to the source, so none is lost.
                val extracted = input.extractSteam(pull)
                val accepted = inputNode.receiveSteam(extracted)
                if (accepted > 0.0) {
                    // Called after receiveSteam, so the mix weights the existing steam as pressure
                    // minus the accepted amount.
                    inputNode.notifyIncomingTemperature(accepted, input.steamTemperatureC)
                }
                if (accepted < extracted) {
                    input.receiveSteam(extracted - accepted)
                }
            }
        }

        if (speed >= 1.0f && inputPressure > 0.01) {
            // At speed 128 the ratio is 1.2 + 2 = 3.2. It reaches the 4.0 cap at speed 179.2.
            val ratio = compressionRatio(speed)
            // Output gained is capped by the per-tick rate, the free output space, and what the
            // remaining input could yield at this ratio.
            val pressureGain = min(
                pressureGainPerTick,
                min((STEAM_CAPACITY - compressedSteam).coerceAtLeast(0.0), inputPressure * ratio),
            )
            if (pressureGain > 0.0) {
                // Input consumed is the gain divided by the ratio. A gain of 0.64 at ratio 3.2
                // uses 0.2 input.
                val processed = pressureGain / ratio
                val outputBefore = compressedSteam
                inputPressure -= processed
                compressedSteam = (compressedSteam + pressureGain).coerceAtMost(STEAM_CAPACITY)
                // Adding processed back gives the input pressure before this step, so the
                // temperature is taken at that pressure.
                val inputSteamTemperature = SteamThermodynamics.temperatureAtPressure(inputBaseTempC, inputPressure + processed)
                // Weighted mix: the old output temperature counts by its previous amount, and the
                // newly compressed steam counts by pressureGain.
                baseTempC = SteamThermodynamics.mixedTemperatureC(
                    baseTempC,
                    outputBefore,
                    compressionTemperatureC(inputSteamTemperature, ratio),
                    pressureGain,
                ).coerceIn(20.0, 1200.0)
            }
        }

        // Runs before the output push, so the steam sent out already carries the absorbed heat.
        exchangeAdjacentHeat(level, pos)

        if (output != null && compressedSteam > output.pressure) {
            // Example: 100 stored, 20 at the output, speed 128. That gives min(21.33, min(32, 60))
            // = 21.33.
            val transfer = min(
                speed / 6.0,
                min(MAX_OUTPUT_PER_TICK, (compressedSteam - output.pressure) * 0.75),
            )
            val extracted = extractCompressedSteam(transfer)
            val accepted = output.receiveSteam(extracted)
            if (accepted > 0.0) {
                output.notifyIncomingTemperature(accepted, outputNode.steamTemperatureC)
            }
            if (accepted < extracted) {
                // Steam the neighbour refused goes back into the output buffer.
                restoreSteam(extracted - accepted)
            }
        }

        compressedSteam = compressedSteam.coerceIn(0.0, STEAM_CAPACITY)
        inputPressure = inputPressure.coerceIn(0.0, STEAM_CAPACITY)
        // Both temperatures drift down each tick, by 0.03 and 0.05, and never fall below 20.
        inputBaseTempC = (inputBaseTempC - 0.03).coerceAtLeast(20.0)
        baseTempC = (baseTempC - 0.05).coerceAtLeast(20.0)

        // The block state is switched only when the flag changes, which avoids a block update
        // every tick.
        val active = compressedSteam > 1.0 || speed > 1.0f
        if (state.getValue(MachineBlock.ACTIVE) != active) {
            KineticBlockEntity.switchToBlockState(level, pos, state.setValue(MachineBlock.ACTIVE, active))
        }
        setChanged()
    }

    override fun canConnectSteam(side: Direction): Boolean {
        // Steam connects only on the front and back faces.
        return side == blockState.getValue(MachineBlock.FACING) || side == blockState.getValue(MachineBlock.FACING).opposite
    }

    override fun steamNodeForSide(side: Direction): SteamNode? {
        val facing = blockState.getValue(MachineBlock.FACING)
        return when (side) {
            facing -> outputNode
            facing.opposite -> inputNode
            else -> null
        }
    }

    private fun extractCompressedSteam(amount: Double): Double {
        // Negative requests count as zero, and no more than is stored can be taken.
        val extracted = min(amount.coerceAtLeast(0.0), compressedSteam)
        compressedSteam -= extracted
        return extracted
    }

    private fun restoreSteam(amount: Double) {
        // Any amount past capacity is dropped.
        compressedSteam = (compressedSteam + amount.coerceAtLeast(0.0)).coerceAtMost(STEAM_CAPACITY)
    }

    private fun exchangeAdjacentHeat(level: ServerLevel, pos: BlockPos) {
        // Skipped when the output is nearly empty. The divisor below is also floored at 1.
        if (compressedSteam <= 0.01) return
        for (side in Direction.values()) {
            val node = HeatNetwork.neighboringNode(level, pos, side)
            // Only neighbours hotter than the steam give up heat.
            if (node != null && !(node.heat <= baseTempC)) {
                val heatTaken = node.extractHeat(min(HEAT_EXCHANGE_PER_TICK, node.heat - baseTempC))
                if (!(heatTaken <= 0.0)) {
                    // The temperature rise shrinks as more steam is stored. Taking 12 heat with 50
                    // steam adds 12 × 2 / 50 = 0.48.
                    baseTempC = (baseTempC + heatTaken * HEAT_TO_STEAM_TEMP_FACTOR / compressedSteam.coerceAtLeast(1.0))
                        .coerceIn(20.0, 1600.0)
                }
            }
        }
    }

    override fun calculateStressApplied(): Float {
        // The stress is fixed and does not depend on speed or load.
        lastStressApplied = STRESS_IMPACT
        return lastStressApplied
    }

    private fun compressionRatio(speed: Float): Double = (1.2 + speed / 64.0).coerceIn(1.2, 4.0)

    private fun compressionPressureGainPerTick(speed: Float): Double = (speed / 200.0).coerceIn(0.0, MAX_PRESSURE_GAIN_PER_TICK)

    // Heating from compression, computed in Kelvin; never cooler than the input.
    private fun compressionTemperatureC(inputTemperatureC: Double, ratio: Double): Double {
        val inputK = inputTemperatureC + 273.15
        // Example: 100 °C at ratio 3.2 gives 373.15 × 3.2^0.22 ≈ 482 K, which is about 209 °C.
        val compressedK = inputK * ratio.coerceAtLeast(1.0).pow(0.22)
        return (compressedK - 273.15).coerceAtLeast(inputTemperatureC)
    }

    override fun read(tag: CompoundTag, registries: HolderLookup.Provider, clientPacket: Boolean) {
        super.read(tag, registries, clientPacket)
        compressedSteam = tag.getDouble("Steam")
        inputPressure = tag.getDouble("InputPressure")
        // On load the range is wider than the tick clamps allow. A missing BaseTempC reads as 0.0,
        // but a missing InputBaseTempC falls back to 100.
        baseTempC = tag.getDouble("BaseTempC").coerceIn(-120.0, 2000.0)
        inputBaseTempC = if (tag.contains("InputBaseTempC")) {
            tag.getDouble("InputBaseTempC").coerceIn(-120.0, 1000.0)
        } else {
            100.0
        }
    }

    override fun write(tag: CompoundTag, registries: HolderLookup.Provider, clientPacket: Boolean) {
        super.write(tag, registries, clientPacket)
        tag.putDouble("Steam", compressedSteam)
        tag.putDouble("InputPressure", inputPressure)
        tag.putDouble("BaseTempC", baseTempC)
        tag.putDouble("InputBaseTempC", inputBaseTempC)
    }

    companion object {
        /**
         * Both buffers share this capacity.
         */
        private const val STEAM_CAPACITY = 256.0
        private const val MAX_SUCTION_PER_TICK = 24.0
        private const val MAX_OUTPUT_PER_TICK = 32.0
        private const val MAX_PRESSURE_GAIN_PER_TICK = 2.0
        private const val STRESS_IMPACT = 4.0f
        private const val HEAT_EXCHANGE_PER_TICK = 12.0
        private const val HEAT_TO_STEAM_TEMP_FACTOR = 2.0
    }
}
