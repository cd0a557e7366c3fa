/*
 * Each server tick reads the strongest circuit input, turns thresholdPercent into a logic level,
 * and stores a redstone strength that is reported on every side, while the logic output stays 0 on
 * all sides. The threshold changes through the menu setter or through configure, and it is saved
 * to NBT with the last input and output. Neighbour updates go out when the output changes, when
 * the setter runs and when the block is removed, so nearby redstone reads the new value again.
 */
package com.pellano.blockentity

import com.pellano.logic.ConfigurableBlockEntity
import com.pellano.logic.LogicLevel
import com.pellano.logic.LogicNetwork
import com.pellano.logic.LogicNode
import com.pellano.logic.RedstoneOutputProvider
import com.pellano.menu.ThresholdConverterMenu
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
import kotlin.math.roundToInt

/**
 * Converts an analog logic signal into a redstone signal once the input reaches the
 * configured percentage of the maximum logic level (128); below it, no redstone output.
 * Emits no logic signal itself.
 */
class ThresholdConverterBlockEntity(pos: BlockPos, state: BlockState) : BlockEntity(
    AeroRegistries.THRESHOLD_CONVERTER_ENTITY.get(), pos, state
), LogicNode, RedstoneOutputProvider, ConfigurableBlockEntity, MenuProvider {
    /**
     * Last circuit input, kept for the menu and compared each tick so the block is only marked
     * dirty on change.
     */
    private var inputLevel = 0
    /**
     * Kept in 1..100 by the setter, the wraparound in configure and the clamp on load.
     */
    private var thresholdPercent = 50
    /**
     * Cached redstone strength, recomputed each tick and clamped to 0..15 on load.
     */
    private var redstoneOutput = 0

    fun serverTick(level: ServerLevel, pos: BlockPos, state: BlockState) {
        // Only the second element of the returned pair is used as the input level.
        val input = LogicNetwork.readBestCircuitInput(level, pos).second
        // With MAX 128, 50% gives 64 and 33% gives 42.24, which rounds to 42.
        val thresholdLevel = (thresholdPercent / 100.0 * LogicLevel.MAX).roundToInt().coerceIn(0, LogicLevel.MAX)
        // An input equal to the threshold passes, and the output scales with the input through
        // toRedstone instead of being a fixed strength.
        val newOutput = if (input >= thresholdLevel) {
            LogicLevel.toRedstone(input)
        } else {
            0
        }
        // Captured before the fields are overwritten below, because after that assignment they
        // would always match.
        val redstoneChanged = redstoneOutput != newOutput

        if (input != inputLevel || newOutput != redstoneOutput) {
            inputLevel = input
            redstoneOutput = newOutput
            setChanged()
        }

        // Updating the neighbours of each adjacent position as well reaches blocks two away, for
        // example ones powered through a solid block.
        if (redstoneChanged) {
            level.updateNeighborsAt(pos, state.block)
            for (direction in Direction.values()) {
                level.updateNeighborsAt(pos.relative(direction), state.block)
            }
        }

        // The active state follows the output, not the input, so an input below the threshold
        // shows as inactive.
        LogicNetwork.setActive(level, pos, state, redstoneOutput > 0)
    }

    override fun logicOutputLevel(side: Direction): Int {
        return 0
    }

    override fun redstoneOutput(side: Direction): Int {
        return redstoneOutput
    }

    /**
     * Based on the stored input, so it can lag the network by up to one tick.
     */
    fun getInputPercent(): Int {
        return LogicLevel.percent(inputLevel)
    }

    val inputLogicLevel: Int
        get() = inputLevel

    fun getThresholdPercent(): Int {
        return thresholdPercent
    }

    /**
     * Out-of-range values are clamped, not wrapped: 0 becomes 1 and 150 becomes 100. The output
     * itself is only recomputed on the next tick.
     */
    fun setThresholdPercent(value: Int) {
        thresholdPercent = value.coerceIn(1, 100)
        setChanged()
        val level = level
        if (level is ServerLevel) {
            level.updateNeighborsAt(blockPos, blockState.block)
        }
    }

    fun getOutputSignal(): Int {
        return redstoneOutput
    }

    /**
     * Steps by one and wraps around: 100+1 becomes 1 and 1-1 becomes 100. Unlike the setter, this
     * sends no neighbour update.
     */
    override fun configure(player: Player, alternate: Boolean): Component {
        thresholdPercent += if (alternate) -1 else 1
        if (thresholdPercent < 1) {
            thresholdPercent = 100
        }
        if (thresholdPercent > 100) {
            thresholdPercent = 1
        }
        setChanged()
        return Component.translatable("message.pellano.threshold_percent", thresholdPercent)
    }

    override fun getDisplayName(): Component {
        return Component.translatable("screen.pellano.threshold_converter")
    }

    override fun createMenu(containerId: Int, playerInventory: Inventory, player: Player): AbstractContainerMenu {
        val access = ContainerLevelAccess.create(player.level(), blockPos)
        // The menu receives this entity directly, plus an access bound to the player's level and
        // this position.
        return ThresholdConverterMenu(containerId, playerInventory, access, this)
    }

    /**
     * Notifies neighbours before removal so they evaluate their redstone input again.
     */
    override fun setRemoved() {
        val level = level
        if (level is ServerLevel) {
            level.updateNeighborsAt(blockPos, blockState.block)
        }
        super.setRemoved()
    }

    /**
     * Each value is clamped so an out-of-range tag cannot put a field outside the ranges the ticks
     * rely on.
     */
    override fun loadAdditional(tag: CompoundTag, registries: HolderLookup.Provider) {
        super.loadAdditional(tag, registries)
        inputLevel = LogicLevel.clamp(tag.getInt("InputLevel"))
        thresholdPercent = tag.getInt("ThresholdPercent").coerceIn(1, 100)
        redstoneOutput = tag.getInt("RedstoneOutput").coerceIn(0, 15)
    }

    override fun saveAdditional(tag: CompoundTag, registries: HolderLookup.Provider) {
        super.saveAdditional(tag, registries)
        tag.putInt("InputLevel", inputLevel)
        tag.putInt("ThresholdPercent", thresholdPercent)
        tag.putInt("RedstoneOutput", redstoneOutput)
    }
}
