/*
 * Stores one logic level that two gate inputs can overwrite or clear, and emits it only on the
 * facing side. serverTick reads both gate signals, gives clear priority over write, copies the
 * back input on write and updates the active flag; setStored, configure and the menu change the
 * value directly, and it is saved under Stored.
 */
package com.pellano.blockentity

import com.pellano.block.MachineBlock
import com.pellano.logic.ConfigurableBlockEntity
import com.pellano.logic.LogicLevel
import com.pellano.logic.LogicNetwork
import com.pellano.logic.LogicNode
import com.pellano.menu.MemoryCellMenu
import com.pellano.registry.AeroRegistries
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

class MemoryCellBlockEntity(pos: BlockPos, state: BlockState) :
    BlockEntity(AeroRegistries.MEMORY_CELL_ENTITY.get(), pos, state),
    LogicNode,
    ConfigurableBlockEntity,
    MenuProvider {

    private var stored = 0

    fun getStored(): Int = stored

    fun setStored(value: Int) {
        stored = LogicLevel.clamp(value)
        setChanged()
    }

    fun serverTick(level: ServerLevel, pos: BlockPos, state: BlockState) {
        val facing = state.getValue(MachineBlock.FACING)
        // A gate counts as high only when strictly above LogicLevel.HALF; a level exactly at HALF
        // is low.
        val write = LogicNetwork.readGateInput(level, pos, facing, false) > LogicLevel.HALF
        val clear = LogicNetwork.readGateInput(level, pos, facing, true) > LogicLevel.HALF

        // Clear wins when both gates are high; with neither high the value is held unchanged.
        when {
            clear -> stored = 0
            // The back input is sampled again every tick while write stays high, so the cell
            // tracks it rather than latching its first value.
            write -> stored = LogicNetwork.readBackInput(level, pos, facing)
        }

        LogicNetwork.setActive(level, pos, state, stored > 0)
        // Marked dirty every tick, whether or not stored changed.
        setChanged()
    }

    override fun logicOutputLevel(side: Direction): Int {
        val state = blockState
        // Other sides, and a state without FACING, read 0.
        return if (state.hasProperty(MachineBlock.FACING) && side == state.getValue(MachineBlock.FACING)) stored else 0
    }

    override fun configure(player: Player, alternate: Boolean): Component {
        // Primary use fills the cell to LogicLevel.MAX and alternate use empties it; there is no
        // stepping.
        stored = if (alternate) 0 else LogicLevel.MAX
        setChanged()
        return Component.translatable("message.pellano.memory", stored)
    }

    override fun getDisplayName(): Component = Component.translatable("screen.pellano.memory_cell")

    override fun createMenu(containerId: Int, playerInventory: Inventory, player: Player): AbstractContainerMenu =
        MemoryCellMenu(containerId, playerInventory, ContainerLevelAccess.create(player.level(), blockPos), this)

    override fun loadAdditional(tag: CompoundTag, registries: HolderLookup.Provider) {
        super.loadAdditional(tag, registries)
        stored = tag.getInt("Stored").coerceIn(0, LogicLevel.MAX)
    }

    override fun saveAdditional(tag: CompoundTag, registries: HolderLookup.Provider) {
        super.saveAdditional(tag, registries)
        tag.putInt("Stored", stored)
    }
}
