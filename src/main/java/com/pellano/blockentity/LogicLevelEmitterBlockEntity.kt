/*
 * Converts the strongest vanilla redstone signal around the block into a logic level, caps it at a
 * configured level the player chooses, and exposes it to logic nodes through logicOutputLevel. The
 * configured level can be stepped with configure or set through LevelEmitterMenu, which receives
 * this entity, and both paths go through setConfiguredLevel. When either the emitted or the
 * configured value changes, the block and each of its six neighbours have their own neighbours
 * notified. Both values persist in NBT.
 */
package com.pellano.blockentity

import com.pellano.logic.ConfigurableBlockEntity
import com.pellano.logic.LogicLevel
import com.pellano.logic.LogicNetwork
import com.pellano.logic.LogicNode
import com.pellano.menu.LevelEmitterMenu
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

class LogicLevelEmitterBlockEntity(
    pos: BlockPos,
    state: BlockState,
) : BlockEntity(AeroRegistries.LEVEL_EMITTER_ENTITY.get(), pos, state), LogicNode, ConfigurableBlockEntity, MenuProvider {

    /**
     * This value stays within 1..MAX through configure, setConfiguredLevel and loading.
     */
    private var configuredLevel: Int = LogicLevel.MAX
    private var emittedLevel: Int = 0

    fun serverTick(level: ServerLevel, pos: BlockPos, state: BlockState) {
        val input = readRedstoneInput(level, pos)
        val nextLevel = if (input > 0) {
            // The converted level is capped at the configured level, so a converted 100 with
            // configuredLevel 64 emits 64; a redstone input of 0 always emits 0.
            LogicLevel.fromRedstone(input).coerceAtMost(configuredLevel)
        } else {
            0
        }
        // Neighbour notification and marking the entity changed happen only when the emitted level
        // changes, while the active flag is refreshed on every tick.
        if (nextLevel != emittedLevel) {
            emittedLevel = nextLevel
            level.updateNeighborsAt(pos, state.block)
            Direction.values().forEach { direction -> level.updateNeighborsAt(pos.relative(direction), state.block) }
            setChanged()
        }
        LogicNetwork.setActive(level, pos, state, emittedLevel > 0)
    }

    override fun logicOutputLevel(side: Direction): Int = emittedLevel

    override fun configure(player: Player, alternate: Boolean): Component {
        // Cycle through 1..128, wrapping at either end
        var next = configuredLevel + if (alternate) -1 else 1
        // Stepping back from 1 gives 0, which wraps to MAX, and stepping forward from MAX wraps to
        // 1.
        if (next < 1) next = LogicLevel.MAX
        if (next > LogicLevel.MAX) next = 1
        setConfiguredLevel(next)
        return Component.translatable("message.pellano.logic_level", configuredLevel)
    }

    fun setConfiguredLevel(value: Int) {
        val clamped = value.coerceIn(1, LogicLevel.MAX)
        // An unchanged value returns here with no neighbour updates and no save marking. Updates
        // run only on a server level, so a call on the client just stores the value.
        if (clamped == configuredLevel) return
        configuredLevel = clamped
        val level = level
        if (level is ServerLevel) {
            level.updateNeighborsAt(blockPos, blockState.block)
            Direction.values().forEach { direction ->
                level.updateNeighborsAt(blockPos.relative(direction), blockState.block)
            }
        }
        setChanged()
    }

    fun getConfiguredLevel(): Int = configuredLevel

    override fun getDisplayName(): Component = Component.translatable("screen.pellano.level_emitter")

    override fun createMenu(containerId: Int, playerInventory: Inventory, player: Player): AbstractContainerMenu {
        val access = ContainerLevelAccess.create(player.level(), blockPos)
        return LevelEmitterMenu(containerId, playerInventory, access, this)
    }

    override fun loadAdditional(tag: CompoundTag, registries: HolderLookup.Provider) {
        super.loadAdditional(tag, registries)
        // A missing key reads as 0 and is coerced to 1, not to the MAX default of the field.
        configuredLevel = tag.getInt("ConfiguredLevel").coerceIn(1, LogicLevel.MAX)
        emittedLevel = tag.getInt("EmittedLevel").coerceIn(0, LogicLevel.MAX)
    }

    override fun saveAdditional(tag: CompoundTag, registries: HolderLookup.Provider) {
        super.saveAdditional(tag, registries)
        tag.putInt("ConfiguredLevel", configuredLevel)
        tag.putInt("EmittedLevel", emittedLevel)
    }

    private fun readRedstoneInput(level: ServerLevel, pos: BlockPos): Int {
        // The result always lies in 0..15. Direct power counts as full strength, and then the best
        // neighbour signal and each adjacent block's signal toward this one are folded in with
        // maxOf.
        var strongest = if (level.hasNeighborSignal(pos)) 15 else 0
        strongest = maxOf(strongest, level.getBestNeighborSignal(pos).coerceIn(0, 15))
        Direction.values().forEach { direction ->
            strongest = maxOf(strongest, level.getSignal(pos.relative(direction), direction).coerceIn(0, 15))
        }
        return strongest
    }
}
