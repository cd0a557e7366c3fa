package com.pellano.menu

import com.pellano.blockentity.ThresholdConverterBlockEntity
import com.pellano.logic.LogicLevel
import com.pellano.registry.AeroRegistries
import net.minecraft.world.entity.player.Inventory
import net.minecraft.world.entity.player.Player
import net.minecraft.world.inventory.AbstractContainerMenu
import net.minecraft.world.inventory.ContainerData
import net.minecraft.world.inventory.ContainerLevelAccess
import net.minecraft.world.inventory.SimpleContainerData
import net.minecraft.world.item.ItemStack

/**
 * Menu of the [ThresholdConverterBlockEntity]. No item slots and no hand-written sync: the
 * 4 data values are added as slots (as in [PressureValveMenu]), which keeps the client's
 * state in sync.
 */
class ThresholdConverterMenu(
    containerId: Int,
    playerInventory: Inventory,
    private val access: ContainerLevelAccess,
    private val converter: ThresholdConverterBlockEntity?,
    val data: ContainerData,
) : AbstractContainerMenu(AeroRegistries.THRESHOLD_CONVERTER_MENU.get(), containerId) {

    /**
     * Slot order 0..3 must match ConverterData and the getters below.
     */
    init { addDataSlots(data) }

    /** Server side: binds the view to the block entity and its shared data. */
    constructor(
        containerId: Int,
        playerInventory: Inventory,
        access: ContainerLevelAccess,
        converter: ThresholdConverterBlockEntity,
    ) : this(containerId, playerInventory, access, converter, ConverterData(converter))

    /** Client side: backed by a [SimpleContainerData] (the sync fills in the values). */
    constructor(containerId: Int, playerInventory: Inventory) : this(
        containerId, playerInventory, ContainerLevelAccess.NULL, null, SimpleContainerData(DATA_COUNT),
    )

    /**
     * Each getter clamps to its range, so before the first sync the threshold reads 1 and the
     * others read 0.
     */
    val thresholdPercent: Int get() = data.get(0).coerceIn(1, 100)
    val inputLevel: Int get() = data.get(1).coerceIn(0, LogicLevel.MAX)
    val inputPercent: Int get() = data.get(2).coerceIn(0, 100)
    val outputSignal: Int get() = data.get(3).coerceIn(0, 15)

    /**
     * The client copy has no converter and is always valid; the server checks the player against
     * the block.
     */
    override fun stillValid(player: Player): Boolean =
        converter == null || stillValid(access, player, AeroRegistries.THRESHOLD_CONVERTER.get())

    // No items to move: this menu only sets the percentage.
    override fun quickMoveStack(player: Player, index: Int): ItemStack = ItemStack.EMPTY

    /** The button id is the new percentage (1..100). */
    override fun clickMenuButton(player: Player, id: Int): Boolean {
        // The button id is the percent itself. Ids outside 1..100 are rejected with false.
        if (id !in 1..100) return false
        // On the client converter is null, so this only confirms the click.
        converter?.setThresholdPercent(id)
        return true
    }

    private class ConverterData(private val converter: ThresholdConverterBlockEntity) : ContainerData {
        override fun get(index: Int): Int = when (index) {
            0 -> converter.getThresholdPercent()
            1 -> converter.inputLogicLevel
            2 -> converter.getInputPercent()
            3 -> converter.getOutputSignal()
            else -> 0
        }
        /**
         * Ignored: the block entity alone decides these values.
         */
        override fun set(index: Int, value: Int) = Unit
        override fun getCount(): Int = DATA_COUNT
    }

    companion object { private const val DATA_COUNT = 4 }
}
