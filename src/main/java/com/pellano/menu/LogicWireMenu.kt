/*
 * Shows a logic wire's input level, output level and output limit on the client, and lets button
 * clicks set the limit. WireData reads the three values live from the wire on the server, and
 * addDataSlots syncs them by index. The client builds a zero-filled SimpleContainerData of the
 * same size through the two-argument constructor.
 */
package com.pellano.menu

import com.pellano.blockentity.LogicWireBlockEntity
import com.pellano.logic.LogicLevel
import com.pellano.registry.AeroRegistries
import net.minecraft.world.entity.player.Inventory
import net.minecraft.world.entity.player.Player
import net.minecraft.world.inventory.AbstractContainerMenu
import net.minecraft.world.inventory.ContainerData
import net.minecraft.world.inventory.ContainerLevelAccess
import net.minecraft.world.inventory.SimpleContainerData
import net.minecraft.world.item.ItemStack

class LogicWireMenu(
    containerId: Int,
    playerInventory: Inventory,
    private val access: ContainerLevelAccess,
    private val wire: LogicWireBlockEntity?,
    val data: ContainerData,
) : AbstractContainerMenu(AeroRegistries.LOGIC_WIRE_MENU.get(), containerId) {
    init {
        addDataSlots(data)
    }

    constructor(containerId: Int, playerInventory: Inventory, access: ContainerLevelAccess, wire: LogicWireBlockEntity) :
        this(containerId, playerInventory, access, wire, WireData(wire))

    constructor(containerId: Int, playerInventory: Inventory) :
        this(containerId, playerInventory, ContainerLevelAccess.NULL, null, SimpleContainerData(DATA_COUNT))

    /**
     * Input and output levels may read 0, unlike the limit below.
     */
    val inputLevel: Int
        get() = data[0].coerceIn(0, LogicLevel.MAX)

    val outputLevel: Int
        get() = data[1].coerceIn(0, LogicLevel.MAX)

    /**
     * Clamped to at least 1, so unsynced zero data reads as a limit of 1.
     */
    val outputLimit: Int
        get() = data[2].coerceIn(1, LogicLevel.MAX)

    override fun stillValid(player: Player): Boolean =
        wire == null || stillValid(access, player, AeroRegistries.LOGIC_WIRE.get())

    override fun quickMoveStack(player: Player, index: Int): ItemStack = ItemStack.EMPTY

    override fun clickMenuButton(player: Player, id: Int): Boolean {
        // Id 0 is rejected because the limit must lie in 1..MAX; for example, id 3 sets the limit
        // to 3.
        if (id !in 1..LogicLevel.MAX) return false
        wire?.setOutputLimit(id)
        return true
    }

    /**
     * Indexes 0, 1 and 2 match the indexes the accessors read. Any other index reads 0, and writes
     * are dropped.
     */
    private class WireData(private val wire: LogicWireBlockEntity) : ContainerData {
        override fun get(index: Int): Int =
            when (index) {
                0 -> wire.inputLevel
                1 -> wire.outputLevel
                2 -> wire.limit
                else -> 0
            }

        override fun set(index: Int, value: Int) = Unit
        override fun getCount(): Int = DATA_COUNT
    }

    companion object {
        private const val DATA_COUNT = 3
    }
}
