package com.pellano.menu

import com.pellano.blockentity.PressureValveBlockEntity
import com.pellano.registry.AeroRegistries
import com.pellano.steam.ValveMode
import kotlin.math.roundToInt
import net.minecraft.world.entity.player.Inventory
import net.minecraft.world.entity.player.Player
import net.minecraft.world.inventory.AbstractContainerMenu
import net.minecraft.world.inventory.ContainerData
import net.minecraft.world.inventory.ContainerLevelAccess
import net.minecraft.world.inventory.SimpleContainerData
import net.minecraft.world.item.ItemStack

/**
 * The pressure valve's menu and its shared data. It carries a [ContainerLevelAccess] so
 * the player can be checked against the block.
 */
class PressureValveMenu(
    containerId: Int,
    playerInventory: Inventory,
    private val access: ContainerLevelAccess,
    private val valve: PressureValveBlockEntity?,
    val data: ContainerData,
) : AbstractContainerMenu(AeroRegistries.PRESSURE_VALVE_MENU.get(), containerId) {

    init {
        // Adding the data as slots is what carries the state to the client with no
        // hand-written packets.
        addDataSlots(data)
    }

    /** Server side: binds the view to the block entity and its shared data. */
    constructor(
        containerId: Int,
        playerInventory: Inventory,
        access: ContainerLevelAccess,
        valve: PressureValveBlockEntity,
    ) : this(containerId, playerInventory, access, valve, ValveData(valve))

    /**
     * Client side: backed by a [SimpleContainerData] (shared with the screen).
     * The data slot sync fills in the values.
     */
    constructor(containerId: Int, playerInventory: Inventory) : this(
        containerId = containerId,
        playerInventory = playerInventory,
        access = ContainerLevelAccess.NULL,
        valve = null,
        data = SimpleContainerData(DATA_COUNT),
    )

    /**
     * Values arrive in hundredths of pressure; divide by 100 for display.
     */
    val pressureHundredths: Int get() = data.get(0)
    /**
     * Kept at least 1 so percent never divides by zero, including before the first sync when slots
     * are 0.
     */
    val capacityHundredths: Int get() = data.get(1).coerceAtLeast(1)
    val threshold: Int get() = data.get(2).coerceIn(1, 256)
    /**
     * An ordinal with no matching mode falls back to OVERFLOW instead of throwing.
     */
    val mode: ValveMode get() = ValveMode.entries.getOrElse(data.get(3)) { ValveMode.OVERFLOW }

    /** Level relative to the material's capacity, kept within 0..100. */
    val percent: Int
        get() = ((pressureHundredths.toDouble() / capacityHundredths) * 100.0).roundToInt().coerceIn(0, 100)

    /**
     * The client copy has no valve and is always valid; the server checks the player against the
     * block.
     */
    override fun stillValid(player: Player): Boolean =
        valve == null || stillValid(access, player, AeroRegistries.PRESSURE_VALVE.get())

    override fun quickMoveStack(player: Player, index: Int): ItemStack = ItemStack.EMPTY

    /**
     * Button 0 toggles the mode and 1..256 sets the threshold to the id itself. Any other id is
     * rejected.
     */
    override fun clickMenuButton(player: Player, id: Int): Boolean {
        when (id) {
            MODE_BUTTON -> valve?.toggleMode()
            in 1..256 -> valve?.setThreshold(id)
            else -> return false
        }
        // Also true on the client, where valve is null and nothing changes.
        return true
    }

    private class ValveData(private val valve: PressureValveBlockEntity) : ContainerData {
        override fun get(index: Int): Int = when (index) {
            // Example: pressure 12.34 is sent as 1234, kept within 0..64000.
            0 -> (valve.currentPressure * 100.0).roundToInt().coerceIn(0, 64000)
            1 -> (valve.maxPressure * 100.0).roundToInt().coerceIn(1, 64000)
            2 -> valve.threshold
            3 -> valve.valveMode.ordinal
            else -> 0
        }

        /**
         * Writes are ignored because the block entity is the only source of these values.
         */
        override fun set(index: Int, value: Int) = Unit
        override fun getCount(): Int = DATA_COUNT
    }

    companion object {
        const val MODE_BUTTON: Int = 0
        private const val DATA_COUNT = 4
    }
}
