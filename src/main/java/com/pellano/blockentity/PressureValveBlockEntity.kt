/*
 * Holds one pressure buffer that two steam nodes share: the back node reports it and takes in
 * temperature, the front node lets neighbors draw from it, and neither node accepts steam pushed
 * in from outside. Each server tick reads the block's facing, vents pressure above the threshold
 * toward the front neighbor, pulls from the back neighbor only what that neighbor holds above the
 * threshold, then vents again. The threshold and mode are changed through configure or the menu,
 * and the resulting pressure also drives a 0-or-15 redstone level and the logic network state.
 * Pressure, temperature, threshold, mode and signal persist through the tag.
 */
package com.pellano.blockentity

import com.pellano.block.MachineBlock
import com.pellano.logic.ConfigurableBlockEntity
import com.pellano.logic.LogicNetwork
import com.pellano.logic.RedstoneOutputProvider
import com.pellano.menu.PressureValveMenu
import com.pellano.registry.AeroRegistries
import com.pellano.steam.SidedSteamNodeProvider
import com.pellano.steam.SteamConnectable
import com.pellano.steam.SteamNetwork
import com.pellano.steam.SteamNode
import com.pellano.steam.SteamThermodynamics
import com.pellano.steam.ValveMode

import kotlin.math.min
import kotlin.math.roundToInt

import net.minecraft.core.BlockPos
import net.minecraft.core.Direction
import net.minecraft.core.HolderLookup
import net.minecraft.nbt.CompoundTag
import net.minecraft.network.chat.Component
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.MenuProvider
import net.minecraft.world.entity.player.Inventory
import net.minecraft.world.entity.player.Player
import net.minecraft.world.inventory.AbstractContainerMenu
import net.minecraft.world.inventory.ContainerLevelAccess
import net.minecraft.world.level.block.entity.BlockEntity
import net.minecraft.world.level.block.state.BlockState

/**
 * Steam valve.  The input side pulls steam from the supplier while the supplier's pressure is
 * above the configured threshold.  On the opposite (output) side, the valve either only
 * releases pressure above threshold or dumps the block's complete pressure buffer.
 */
class PressureValveBlockEntity(
    pos: BlockPos,
    state: BlockState
) : BlockEntity(AeroRegistries.PRESSURE_VALVE_ENTITY.get(), pos, state), SteamConnectable, SidedSteamNodeProvider,
    ConfigurableBlockEntity, MenuProvider, RedstoneOutputProvider {

    /**
     * Steam held, kept between 0 and steamCapacity by receiveInternal and extractInternal; both
     * nodes read and change this one value.
     */
    private var pressure = 0.0
    private val steamCapacity = 256.0
    /**
     * Temperature of the held steam, kept in -120..1000 by the mixing step and on load.
     */
    private var baseTempC = 100.0

    /**
     * Back-side node. It returns 0 from receiveSteam and extractSteam, so steam enters only
     * through serverTick's pull; notifyIncomingTemperature expects pressure to already include
     * acceptedAmount, so pressure minus that is the amount held before.
     */
    private val inputNode = object : SteamNode {
        override val pressure: Double get() = this@PressureValveBlockEntity.pressure
        override val steamCapacity: Double get() = this@PressureValveBlockEntity.steamCapacity
        override val baseTemperatureC: Double get() = baseTempC
        override fun receiveSteam(amount: Double): Double = 0.0
        override fun extractSteam(amount: Double): Double = 0.0
        override fun notifyIncomingTemperature(acceptedAmount: Double, sourceTemperatureC: Double) {
            baseTempC =
                SteamThermodynamics.mixedTemperatureC(baseTempC, pressure - acceptedAmount, sourceTemperatureC, acceptedAmount)
                    .coerceIn(-120.0, 1000.0)
        }
    }

    /**
     * Front-side node: neighbors can draw from the shared buffer through it, but cannot push steam
     * in.
     */
    private val outputNode = object : SteamNode {
        override val pressure: Double get() = this@PressureValveBlockEntity.pressure
        override val steamCapacity: Double get() = this@PressureValveBlockEntity.steamCapacity
        override val baseTemperatureC: Double get() = baseTempC
        override fun receiveSteam(amount: Double): Double = 0.0
        override fun extractSteam(amount: Double): Double = extractInternal(amount)
    }

    private var thresholdSps = 8
    private var mode: ValveMode = ValveMode.OVERFLOW
    private var redstoneSignal = 0

    /**
     * Cap on the single pull made each tick.
     */
    private val maxInputPullPerTick = 24.0

    val threshold: Int
        get() = thresholdSps

    val valveMode: ValveMode
        get() = mode

    /**
     * Capacity is floored at 1 before dividing; e.g. 128 of 256 gives 50.
     */
    val pressurePercent: Int
        get() = ((pressure / steamCapacity.coerceAtLeast(1.0)) * 100.0).roundToInt().coerceIn(0, 100)

    val currentPressure: Double
        get() = pressure

    val maxPressure: Double
        get() = steamCapacity

    fun serverTick(level: ServerLevel, pos: BlockPos, state: BlockState) {
        val outputSide = state.getValue(MachineBlock.FACING)
        val inputSide = outputSide.opposite
        val supplier = SteamNetwork.neighboringNode(level, pos, inputSide)
        val consumer = SteamNetwork.neighboringNode(level, pos, outputSide)

        // Release before and after pulling from the supplier.
        releasePressure(consumer)
        if (supplier != null) {
            // Only the supplier's steam above the threshold is taken; e.g. supplier at 40 with
            // threshold 8 gives 32.
            val sourceOverflow = (supplier.pressure - thresholdSps).coerceAtLeast(0.0)
            if (sourceOverflow > 0.0) {
                // Also limited by the pull cap and the free room; with the valve at 250 of 256,
                // the 32 above becomes 6.
                val request = min(sourceOverflow, min(maxInputPullPerTick, steamCapacity - pressure))
                if (request > 0.0) {
                    val pulled = supplier.extractSteam(request)
                    // request never exceeds the free room, so all of pulled is stored; it must be
                    // added before the temperature call below, which subtracts it back out.
                    receiveInternal(pulled)
                    if (pulled > 0.0) {
                        inputNode.notifyIncomingTemperature(pulled, supplier.steamTemperatureC)
                    }
                }
            }
        }
        // This call passes on steam pulled in this tick instead of leaving it until the next tick.
        releasePressure(consumer)

        // Measured after both releases, so the signal can stay on only when the front neighbor
        // accepted less than the excess.
        val emitting = pressure > thresholdSps
        val newSignal = if (emitting) 15 else 0
        if (newSignal != redstoneSignal) {
            redstoneSignal = newSignal
            // Neighbors are updated only when the level flips between 0 and 15.
            level.updateNeighborsAt(pos, state.block)
        }
        // The logic network is given the state every tick, not only on a change.
        LogicNetwork.setActive(level, pos, state, emitting)
        setChanged()
    }

    private fun releasePressure(consumer: SteamNode?) {
        // At or below the threshold nothing leaves.
        if (pressure <= thresholdSps) return

        // OVERFLOW drops pressure to the threshold, DUMP_ALL to zero; e.g. pressure 100 with
        // threshold 8 requests 92 or 100.
        val request = when (mode) {
            ValveMode.OVERFLOW -> pressure - thresholdSps
            ValveMode.DUMP_ALL -> pressure
        }
        // The steam is taken out first; whatever the consumer refuses is put back.
        val extracted = extractInternal(request)
        // With no front neighbor the extracted steam is not put back, so pressure still falls to
        // the threshold or to zero.
        if (consumer != null) {
            val accepted = consumer.receiveSteam(extracted)
            if (accepted > 0.0) {
                // The front node's temperature is passed as the source temperature for the amount
                // the consumer accepted.
                consumer.notifyIncomingTemperature(accepted, outputNode.steamTemperatureC)
            }
            // E.g. DUMP_ALL with 100 held and 60 accepted returns 40 to the buffer.
            receiveInternal(extracted - accepted)
        }
    }

    override fun configure(player: Player, alternate: Boolean): Component {
        if (alternate) {
            toggleMode()
            return Component.translatable(
                "message.pellano.valve_mode",
                Component.translatable("message.pellano.valve_mode.${mode.key}")
            )
        }
        // Plain use steps the threshold up by one and wraps from 256 to 1; alternate use cycles
        // the mode instead.
        setThreshold(if (thresholdSps >= 256) 1 else thresholdSps + 1)
        return Component.translatable("message.pellano.valve_threshold", thresholdSps)
    }

    /**
     * Clamps to 1..256 and does nothing when the value is unchanged; otherwise marks for save and,
     * on the server, updates neighbors.
     */
    fun setThreshold(value: Int) {
        val clamped = value.coerceIn(1, 256)
        if (thresholdSps == clamped) return
        thresholdSps = clamped
        setChanged()
        (level as? ServerLevel)?.updateNeighborsAt(blockPos, blockState.block)
    }

    /**
     * Unlike setThreshold, no neighbor update is sent.
     */
    fun toggleMode() {
        mode = mode.next()
        setChanged()
    }

    override fun getDisplayName(): Component = Component.translatable("screen.pellano.pressure_valve")

    override fun createMenu(containerId: Int, playerInventory: Inventory, player: Player): AbstractContainerMenu {
        val access = ContainerLevelAccess.create(player.level(), blockPos)
        return PressureValveMenu(containerId, playerInventory, access, this)
    }

    /**
     * Only the front and back faces connect; which face is which follows FACING.
     */
    override fun canConnectSteam(side: Direction): Boolean {
        val facing = blockState.getValue(MachineBlock.FACING)
        return side == facing || side == facing.opposite
    }

    override fun steamNodeForSide(side: Direction): SteamNode? {
        val facing = blockState.getValue(MachineBlock.FACING)
        return when {
            side == facing -> outputNode
            side == facing.opposite -> inputNode
            else -> null
        }
    }

    /**
     * Same level on every side.
     */
    override fun redstoneOutput(side: Direction): Int = redstoneSignal

    override fun loadAdditional(tag: CompoundTag, registries: HolderLookup.Provider) {
        super.loadAdditional(tag, registries)
        // Pressure is read without clamping, unlike the other fields.
        pressure = tag.getDouble("Pressure")
        baseTempC = tag.getDouble("BaseTempC").coerceIn(-120.0, 1000.0)
        thresholdSps = tag.getInt("ThresholdSps").coerceIn(1, 256)
        // Mode is stored by ordinal, so reordering ValveMode entries changes what saved values
        // mean; an unknown ordinal falls back to OVERFLOW.
        mode = ValveMode.entries.getOrElse(tag.getInt("Mode")) { ValveMode.OVERFLOW }
        redstoneSignal = tag.getInt("RedstoneSignal").coerceIn(0, 15)
    }

    override fun saveAdditional(tag: CompoundTag, registries: HolderLookup.Provider) {
        super.saveAdditional(tag, registries)
        tag.putDouble("Pressure", pressure)
        tag.putDouble("BaseTempC", baseTempC)
        tag.putInt("ThresholdSps", thresholdSps)
        tag.putInt("Mode", mode.ordinal)
        tag.putInt("RedstoneSignal", redstoneSignal)
    }

    private fun receiveInternal(amount: Double): Double {
        // Negative amounts count as 0 and the amount is capped by the free room; returns what was
        // stored.
        val accepted = amount.coerceAtLeast(0.0).coerceAtMost((steamCapacity - pressure).coerceAtLeast(0.0))
        pressure += accepted
        return accepted
    }

    private fun extractInternal(amount: Double): Double {
        // Capped to the range 0..pressure, so the buffer never goes negative.
        val extracted = amount.coerceAtLeast(0.0).coerceAtMost(pressure)
        pressure -= extracted
        return extracted
    }
}
