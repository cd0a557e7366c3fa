/*
 * Acts as a one-way steam valve: steam enters through the back face and is pushed out of the front
 * face into the neighbouring node. Two inner SteamNode objects share one pressure value and one
 * temperature. The input node only accepts steam and the output node only gives it up, so nothing
 * can flow backwards. Each server tick moves a limited amount toward the facing neighbour while
 * this side holds more pressure. It also cools the stored steam toward 20 °C and sets the logic
 * state from whether any pressure remains.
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
import net.minecraft.core.BlockPos
import net.minecraft.core.Direction
import net.minecraft.core.HolderLookup
import net.minecraft.nbt.CompoundTag
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.level.block.entity.BlockEntity
import net.minecraft.world.level.block.state.BlockState

class SteamCheckValveBlockEntity(pos: BlockPos, state: BlockState) :
    BlockEntity(AeroRegistries.STEAM_CHECK_VALVE_ENTITY.get(), pos, state), SteamConnectable, SidedSteamNodeProvider {

    private var pressure = 0.0
    private var baseTempC = 100.0

    fun serverTick(level: ServerLevel, pos: BlockPos, state: BlockState) {
        val facing = state.getValue(MachineBlock.FACING)
        val output = SteamNetwork.neighboringNode(level, pos, facing)
        // Pushes only when this side leads by more than the epsilon and the neighbour still has
        // room.
        if (output != null && pressure > output.pressure + PRESSURE_EPSILON && output.pressure < output.steamCapacity) {
            val freeSpace = (output.steamCapacity - output.pressure).coerceAtLeast(0.0)
            val pressureDelta = (pressure - output.pressure).coerceAtLeast(0.0)
            // The move is the smallest of 24, half the pressure gap, what is held and the
            // neighbour's free space. For example, pressure 100 against 40 with capacity 256 gives
            // min(24, 30, 100, 216) = 24.
            val transfer = minOf(MAX_TRANSFER_PER_TICK, minOf(pressureDelta * TRANSFER_FACTOR, minOf(pressure, freeSpace)))
            val extracted = outputNode.extractSteam(transfer)
            val accepted = output.receiveSteam(extracted)
            if (accepted > 0.0) {
                output.notifyIncomingTemperature(accepted, outputNode.steamTemperatureC)
            }
            if (accepted < extracted) {
                // Steam the neighbour refused goes back, so the steam taken out is not lost.
                pressure += (extracted - accepted)
            }
        }
        // Cools 0.03 °C per tick down to a floor of 20, so 100 °C reaches 20 after about 2667
        // ticks.
        baseTempC = (baseTempC - 0.03).coerceAtLeast(20.0)
        LogicNetwork.setActive(level, pos, state, pressure > PRESSURE_EPSILON)
        setChanged()
    }

    /**
     * Only the front face and the back face join a steam network.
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
     * The back face uses this node. It fills the shared pressure up to STEAM_CAPACITY, so with
     * pressure at 250, an offer of 10 takes only 6.
     */
    private val inputNode = object : SteamNode {
        override val steamCapacity: Double = STEAM_CAPACITY
        override val pressure: Double
            get() = this@SteamCheckValveBlockEntity.pressure
        override val baseTemperatureC: Double
            get() = this@SteamCheckValveBlockEntity.baseTempC
        override fun receiveSteam(amount: Double): Double {
            if (amount <= 0.0) return 0.0
            val accepted = minOf(amount, (steamCapacity - pressure).coerceAtLeast(0.0))
            this@SteamCheckValveBlockEntity.pressure += accepted
            return accepted
        }
        override fun extractSteam(amount: Double): Double = 0.0
        override fun notifyIncomingTemperature(acceptedAmount: Double, sourceTemperatureC: Double) {
            // Subtracting acceptedAmount recovers the amount held before the arrival. This holds
            // only if receiveSteam has already added it, which is the order serverTick uses for
            // its own output.
            this@SteamCheckValveBlockEntity.baseTempC = SteamThermodynamics.mixedTemperatureC(
                this@SteamCheckValveBlockEntity.baseTempC,
                pressure - acceptedAmount,
                sourceTemperatureC,
                acceptedAmount
            ).coerceIn(-120.0, 1000.0)
        }
    }

    /**
     * The front face uses this node. It never takes steam in, which is what stops reverse flow.
     * Extraction is limited to the pressure on hand.
     */
    private val outputNode = object : SteamNode {
        override val steamCapacity: Double = STEAM_CAPACITY
        override val pressure: Double
            get() = this@SteamCheckValveBlockEntity.pressure
        override val baseTemperatureC: Double
            get() = this@SteamCheckValveBlockEntity.baseTempC
        override fun receiveSteam(amount: Double): Double = 0.0
        override fun extractSteam(amount: Double): Double {
            if (amount <= 0.0) return 0.0
            val extracted = minOf(amount, this@SteamCheckValveBlockEntity.pressure)
            this@SteamCheckValveBlockEntity.pressure -= extracted
            return extracted
        }
    }

    override fun loadAdditional(tag: CompoundTag, registries: HolderLookup.Provider) {
        super.loadAdditional(tag, registries)
        // Clamping keeps loaded data inside the same ranges the valve enforces while it runs.
        pressure = tag.getDouble("Pressure").coerceIn(0.0, STEAM_CAPACITY)
        baseTempC = tag.getDouble("BaseTempC").coerceIn(-120.0, 1000.0)
    }

    override fun saveAdditional(tag: CompoundTag, registries: HolderLookup.Provider) {
        super.saveAdditional(tag, registries)
        tag.putDouble("Pressure", pressure)
        tag.putDouble("BaseTempC", baseTempC)
    }

    companion object {
        private const val STEAM_CAPACITY = 256.0
        private const val MAX_TRANSFER_PER_TICK = 24.0
        private const val PRESSURE_EPSILON = 0.01
        private const val TRANSFER_FACTOR = 0.5
    }
}
