/*
 * Carries four sensor readings to the client as integer data slots and defines no buttons.
 * SensorData converts each double reading on the server to a scaled, clamped int. The accessors
 * read those ints back, clamping some of them again.
 */
package com.pellano.menu

import com.pellano.blockentity.PressureSensorBlockEntity
import com.pellano.registry.AeroRegistries
import kotlin.math.roundToInt
import net.minecraft.world.entity.player.Inventory
import net.minecraft.world.entity.player.Player
import net.minecraft.world.inventory.AbstractContainerMenu
import net.minecraft.world.inventory.ContainerData
import net.minecraft.world.inventory.ContainerLevelAccess
import net.minecraft.world.inventory.SimpleContainerData
import net.minecraft.world.item.ItemStack

/**
 * Server→client mirror of the sensor's readings, carried by data slots.
 * Values are scaled ints; see the accessors.
 */
class PressureSensorMenu(
    containerId: Int,
    playerInventory: Inventory,
    private val access: ContainerLevelAccess,
    private val sensor: PressureSensorBlockEntity?,
    val data: ContainerData,
) : AbstractContainerMenu(AeroRegistries.PRESSURE_SENSOR_MENU.get(), containerId) {
    init {
        addDataSlots(data)
    }

    constructor(containerId: Int, playerInventory: Inventory, access: ContainerLevelAccess, sensor: PressureSensorBlockEntity) :
        this(containerId, playerInventory, access, sensor, SensorData(sensor))

    constructor(containerId: Int, playerInventory: Inventory) :
        this(containerId, playerInventory, ContainerLevelAccess.NULL, null, SimpleContainerData(DATA_COUNT))

    /** Pressure in hundredths. */
    val pressureHundredths: Int
        get() = data[0]

    /** Capacity in hundredths. */
    val capacityHundredths: Int
        get() = data[1].coerceAtLeast(1)

    /**
     * Clamped again on the client; the server already sends 0..100.
     */
    val percent: Int
        get() = data[2].coerceIn(0, 100)

    /** Temperature in tenths. */
    val temperatureTenths: Int
        get() = data[3]

    override fun stillValid(player: Player): Boolean =
        sensor == null || stillValid(access, player, AeroRegistries.PRESSURE_SENSOR.get())

    override fun quickMoveStack(player: Player, index: Int): ItemStack = ItemStack.EMPTY

    private class SensorData(private val sensor: PressureSensorBlockEntity) : ContainerData {
        override fun get(index: Int): Int =
            when (index) {
                // Pressure 1.234 becomes 123 hundredths. The 32_000 ceiling, or 320.00, keeps the
                // value within the 16-bit short range that data slots are synced in.
                0 -> (sensor.measuredPressure * 100.0).roundToInt().coerceIn(0, 32_000)
                // The floor of 1 means the client never receives a zero capacity;
                // capacityHundredths also applies coerceAtLeast(1) on its side.
                1 -> (sensor.measuredCapacity * 100.0).roundToInt().coerceIn(1, 32_000)
                // Sent as is, without scaling; the percent accessor clamps it to 0..100 on the
                // client.
                2 -> sensor.measuredPercent
                // Temperature keeps one decimal: 21.46 becomes 215 tenths, and the floor of -1200
                // stands for -120.0.
                3 -> (sensor.measuredTemperature * 10.0).roundToInt().coerceIn(-1200, 32_000)
                else -> 0
            }

        override fun set(index: Int, value: Int) = Unit
        override fun getCount(): Int = DATA_COUNT
    }

    companion object {
        private const val DATA_COUNT = 4
    }
}
