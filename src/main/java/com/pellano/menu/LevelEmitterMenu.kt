/*
 * Mirrors one integer, a level emitter's configured level, from server to client through a data
 * slot, and lets button clicks set it. On the server, EmitterData reads the block entity live
 * whenever the slot is read. On the client, the two-argument constructor supplies a plain
 * SimpleContainerData that the synced value overwrites.
 */
package com.pellano.menu

import com.pellano.blockentity.LogicLevelEmitterBlockEntity
import com.pellano.logic.LogicLevel
import com.pellano.registry.AeroRegistries
import net.minecraft.world.entity.player.Inventory
import net.minecraft.world.entity.player.Player
import net.minecraft.world.inventory.AbstractContainerMenu
import net.minecraft.world.inventory.ContainerData
import net.minecraft.world.inventory.ContainerLevelAccess
import net.minecraft.world.inventory.SimpleContainerData
import net.minecraft.world.item.ItemStack

class LevelEmitterMenu(
    containerId: Int,
    playerInventory: Inventory,
    private val access: ContainerLevelAccess,
    private val emitter: LogicLevelEmitterBlockEntity?,
    val data: ContainerData,
) : AbstractContainerMenu(AeroRegistries.LEVEL_EMITTER_MENU.get(), containerId) {
    init {
        addDataSlots(data)
    }

    constructor(containerId: Int, playerInventory: Inventory, access: ContainerLevelAccess, emitter: LogicLevelEmitterBlockEntity) :
        this(containerId, playerInventory, access, emitter, EmitterData(emitter))

    constructor(containerId: Int, playerInventory: Inventory) :
        this(containerId, playerInventory, ContainerLevelAccess.NULL, null, SimpleContainerData(DATA_COUNT))

    /**
     * Clamped to 1..MAX, so before the first sync the zero-filled client data reads as level 1.
     */
    val configuredLevel: Int
        get() = data[0].coerceIn(1, LogicLevel.MAX)

    override fun stillValid(player: Player): Boolean =
        emitter == null || stillValid(access, player, AeroRegistries.LEVEL_EMITTER.get())

    override fun quickMoveStack(player: Player, index: Int): ItemStack = ItemStack.EMPTY

    override fun clickMenuButton(player: Player, id: Int): Boolean {
        // Button ids double as levels: id 0 and ids above MAX are rejected. On the client, where
        // the emitter is null, a valid id returns true without changing anything.
        if (id !in 1..LogicLevel.MAX) return false
        emitter?.setConfiguredLevel(id)
        return true
    }

    private class EmitterData(private val emitter: LogicLevelEmitterBlockEntity) : ContainerData {
        override fun get(index: Int): Int = if (index == 0) emitter.getConfiguredLevel() else 0
        /**
         * Writes are dropped, so syncing never pushes a value back into the block entity.
         */
        override fun set(index: Int, value: Int) = Unit
        override fun getCount(): Int = DATA_COUNT
    }

    companion object {
        private const val DATA_COUNT = 1
    }
}
