/*
 * Lets a player read and set a memory cell's stored level. On the server, MemoryData reads the
 * cell's stored value into one data slot, which syncs it to the client menu built by the
 * two-argument constructor. Button clicks write the clicked id straight into the cell.
 */
package com.pellano.menu

import com.pellano.blockentity.MemoryCellBlockEntity
import com.pellano.logic.LogicLevel
import com.pellano.registry.AeroRegistries
import net.minecraft.world.entity.player.Inventory
import net.minecraft.world.entity.player.Player
import net.minecraft.world.inventory.AbstractContainerMenu
import net.minecraft.world.inventory.ContainerData
import net.minecraft.world.inventory.ContainerLevelAccess
import net.minecraft.world.inventory.SimpleContainerData
import net.minecraft.world.item.ItemStack

class MemoryCellMenu(
    containerId: Int,
    playerInventory: Inventory,
    private val access: ContainerLevelAccess,
    private val memory: MemoryCellBlockEntity?,
    val data: ContainerData,
) : AbstractContainerMenu(AeroRegistries.MEMORY_CELL_MENU.get(), containerId) {
    init {
        addDataSlots(data)
    }

    constructor(containerId: Int, playerInventory: Inventory, access: ContainerLevelAccess, memory: MemoryCellBlockEntity) :
        this(containerId, playerInventory, access, memory, MemoryData(memory))

    constructor(containerId: Int, playerInventory: Inventory) :
        this(containerId, playerInventory, ContainerLevelAccess.NULL, null, SimpleContainerData(DATA_COUNT))

    /**
     * Clamped to 0..MAX, so an out-of-range synced value still shows as a valid level.
     */
    val stored: Int
        get() = data[0].coerceIn(0, LogicLevel.MAX)

    override fun stillValid(player: Player): Boolean =
        memory == null || stillValid(access, player, AeroRegistries.MEMORY_CELL.get())

    override fun quickMoveStack(player: Player, index: Int): ItemStack = ItemStack.EMPTY

    override fun clickMenuButton(player: Player, id: Int): Boolean {
        // Unlike the emitter and wire menus, id 0 is accepted here, so the cell can be set to 0.
        // Ids above MAX return false.
        if (id !in 0..LogicLevel.MAX) return false
        memory?.setStored(id)
        return true
    }

    private class MemoryData(private val memory: MemoryCellBlockEntity) : ContainerData {
        override fun get(index: Int): Int = if (index == 0) memory.getStored() else 0
        /**
         * Sync writes are dropped; the cell is set through setStored in clickMenuButton, not
         * through this.
         */
        override fun set(index: Int, value: Int) = Unit
        override fun getCount(): Int = DATA_COUNT
    }

    companion object {
        private const val DATA_COUNT = 1
    }
}
