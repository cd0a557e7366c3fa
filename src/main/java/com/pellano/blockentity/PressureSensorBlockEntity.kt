/*
 * Turns the steam pressure beside the sensor into a logic level on its facing side. Each server
 * tick findMeasuredNode picks an adjacent steam node from any side but the facing one. The sensor
 * copies that node's pressure, capacity and temperature, then scales pressure over capacity to
 * 0..LogicLevel.MAX for the output and the active flag. The measured values are saved and exposed
 * to the menu, which gets this entity in createMenu.
 */
package com.pellano.blockentity

import com.pellano.block.MachineBlock
import com.pellano.logic.LogicLevel
import com.pellano.logic.LogicNetwork
import com.pellano.logic.LogicNode
import com.pellano.menu.PressureSensorMenu
import com.pellano.registry.AeroRegistries
import com.pellano.steam.SteamConnectable
import com.pellano.steam.SteamNetwork
import com.pellano.steam.SteamNode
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

class PressureSensorBlockEntity(pos: BlockPos, state: BlockState) :
    BlockEntity(AeroRegistries.PRESSURE_SENSOR_ENTITY.get(), pos, state),
    LogicNode,
    SteamConnectable,
    MenuProvider {

    private var output = 0
    var measuredPressure: Double = 0.0
        private set
    /**
     * Kept at 1 or more by every writer, so the divisions in serverTick and measuredPercent never
     * divide by zero or by less than 1.
     */
    var measuredCapacity: Double = 1.0
        private set
    /**
     * 20.0 is the reading used when no node is found.
     */
    var measuredTemperature: Double = 20.0
        private set

    val measuredPercent: Int
        get() = (measuredPressure / measuredCapacity.coerceAtLeast(1.0) * 100.0).roundToInt().coerceIn(0, 100)

    fun serverTick(level: ServerLevel, pos: BlockPos, state: BlockState) {
        val facing = state.getValue(MachineBlock.FACING)
        val node = findMeasuredNode(level, pos, facing)
        // With no node in reach every reading falls back to its default, so the output drops to 0.
        measuredPressure = node?.pressure ?: 0.0
        measuredCapacity = node?.steamCapacity?.coerceAtLeast(1.0) ?: 1.0
        measuredTemperature = node?.steamTemperatureC ?: 20.0
        // Example: pressure 30 on a capacity of 60 gives half of LogicLevel.MAX, rounded to the
        // nearest whole level.
        output = (measuredPressure / measuredCapacity * LogicLevel.MAX)
            .roundToInt()
            .coerceIn(0, LogicLevel.MAX)
        LogicNetwork.setActive(level, pos, state, output > 0)
        setChanged()
    }

    override fun logicOutputLevel(side: Direction): Int {
        val state = blockState
        return if (state.hasProperty(MachineBlock.FACING) && side == state.getValue(MachineBlock.FACING)) output else 0
    }

    /**
     * Steam connects on every side except the facing one, which is the only side that emits logic.
     */
    override fun canConnectSteam(side: Direction): Boolean = side != blockState.getValue(MachineBlock.FACING)

    override fun getDisplayName(): Component = Component.translatable("screen.pellano.pressure_sensor")

    override fun createMenu(containerId: Int, playerInventory: Inventory, player: Player): AbstractContainerMenu =
        PressureSensorMenu(containerId, playerInventory, ContainerLevelAccess.create(player.level(), blockPos), this)

    override fun loadAdditional(tag: CompoundTag, registries: HolderLookup.Provider) {
        super.loadAdditional(tag, registries)
        output = tag.getInt("Output").coerceIn(0, LogicLevel.MAX)
        // A tag without these keys reads 0, leaving pressure 0, capacity 1 and temperature 0 until
        // the next tick overwrites them.
        measuredPressure = tag.getDouble("MeasuredPressure").coerceAtLeast(0.0)
        measuredCapacity = tag.getDouble("MeasuredCapacity").coerceAtLeast(1.0)
        measuredTemperature = tag
            .getDouble("MeasuredTemperature")
            .coerceIn(-120.0, 3200.0)
    }

    override fun saveAdditional(tag: CompoundTag, registries: HolderLookup.Provider) {
        super.saveAdditional(tag, registries)
        tag.putInt("Output", output)
        tag.putDouble("MeasuredPressure", measuredPressure)
        tag.putDouble("MeasuredCapacity", measuredCapacity)
        tag.putDouble("MeasuredTemperature", measuredTemperature)
    }

    // Tries the preferred sides in order, then any side except the facing one.
    private fun findMeasuredNode(level: ServerLevel, pos: BlockPos, facing: Direction): SteamNode? {
        // A horizontal facing gives its two flanks, so facing NORTH tries EAST then WEST; a
        // vertical facing tries all four horizontal sides.
        val sideInputs = if (facing.axis.isHorizontal) {
            listOf(facing.clockWise, facing.counterClockWise)
        } else {
            listOf(Direction.NORTH, Direction.SOUTH, Direction.EAST, Direction.WEST)
        }
        // Sides are checked in this order: below, behind, the side list, then above, leaving out the
        // facing side when it is above or below. The first node found is used.
        val preferred = (listOf(Direction.DOWN, facing.opposite) + sideInputs + listOf(Direction.UP)).filter { it != facing }
        for (side in preferred) {
            val node = SteamNetwork.neighboringNode(level, pos, side)
            if (node != null) {
                return node
            }
        }
        // Scans the non-facing sides in Direction.values() order and returns the first node found,
        // or null.
        return Direction.values()
            .asSequence()
            .filter { it != facing }
            .mapNotNull { SteamNetwork.neighboringNode(level, pos, it) }
            .firstOrNull()
    }
}
