/*
 * Serves a slot-less screen that picks a gyro stabilizer's target direction. The server instance
 * holds the block entity and writes each accepted button click to it. The two-argument constructor
 * builds a client instance with no block entity, for which clicks change nothing.
 */
package com.pellano.menu

import com.pellano.blockentity.GyroStabilizerBlockEntity
import com.pellano.registry.AeroRegistries
import net.minecraft.core.Direction
import net.minecraft.world.entity.player.Inventory
import net.minecraft.world.entity.player.Player
import net.minecraft.world.inventory.AbstractContainerMenu
import net.minecraft.world.inventory.ContainerLevelAccess
import net.minecraft.world.item.ItemStack

class GyroConfigMenu(
    containerId: Int,
    playerInventory: Inventory,
    private val access: ContainerLevelAccess,
    private val gyro: GyroStabilizerBlockEntity?,
) : AbstractContainerMenu(AeroRegistries.GYRO_CONFIG_MENU.get(), containerId) {
    constructor(containerId: Int, playerInventory: Inventory) :
        this(containerId, playerInventory, ContainerLevelAccess.NULL, null)

    /**
     * A null block entity marks the client instance, which never closes itself; otherwise a gyro
     * stabilizer block must still be within the player's reach.
     */
    override fun stillValid(player: Player): Boolean =
        gyro == null || stillValid(access, player, AeroRegistries.GYRO_STABILIZER.get())

    // A pure menu button UI, no slots to move.
    override fun quickMoveStack(player: Player, index: Int): ItemStack = ItemStack.EMPTY

    // Button ids 0..5 follow Direction's declaration order (DOWN, UP, NORTH, SOUTH, WEST, EAST).
    override fun clickMenuButton(player: Player, id: Int): Boolean {
        // Ids outside 0..5, such as 6 or -1, return false before anything changes.
        val target = id.takeIf { it in 0..5 }?.let { Direction.values()[it] } ?: return false
        gyro?.setTargetDirection(target)
        return true
    }
}
