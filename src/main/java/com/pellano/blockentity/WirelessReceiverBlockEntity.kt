/*
 * Each server tick asks WirelessLogicBus for the level on its channel within WIRELESS_RANGE of
 * this position. It stores that level and exposes it as the logic output on every side. The
 * channel cycles through 1..3 with configure, and the channel and last level are saved to NBT.
 */
package com.pellano.blockentity

import com.pellano.logic.ConfigurableBlockEntity
import com.pellano.logic.LogicLevel
import com.pellano.logic.LogicNetwork
import com.pellano.logic.LogicNode
import com.pellano.logic.WirelessLogicBus
import com.pellano.registry.AeroRegistries
import net.minecraft.core.BlockPos
import net.minecraft.core.Direction
import net.minecraft.core.HolderLookup
import net.minecraft.nbt.CompoundTag
import net.minecraft.network.chat.Component
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.entity.player.Player
import net.minecraft.world.level.block.entity.BlockEntity
import net.minecraft.world.level.block.state.BlockState

/** Emits a logical signal received from Wireless Senders on the same channel. */
class WirelessReceiverBlockEntity(pos: BlockPos, state: BlockState) : BlockEntity(
    AeroRegistries.WIRELESS_RECEIVER_ENTITY.get(), pos, state
), LogicNode, ConfigurableBlockEntity {
    /**
     * Always 1..3 after configure or load.
     */
    private var channel = 1
    private var levelValue = 0

    fun serverTick(level: ServerLevel, pos: BlockPos, state: BlockState) {
        // The raw received value also drives the active state below, before any clamping.
        val received = WirelessLogicBus.receive(level, pos, channel, WIRELESS_RANGE)
        if (received != levelValue) {
            levelValue = received
            setChanged()
        }
        LogicNetwork.setActive(level, pos, state, received > 0)
    }

    /**
     * Clamped on read so a value from the bus outside the logic range is never emitted.
     */
    override fun logicOutputLevel(side: Direction): Int = LogicLevel.clamp(levelValue)

    override fun configure(player: Player, alternate: Boolean): Component {
        channel += if (alternate) -1 else 1
        // Wraps around: 3+1 becomes 1 and 1-1 becomes 3.
        if (channel < 1) channel = 3
        if (channel > 3) channel = 1
        setChanged()
        return Component.translatable("message.pellano.channel", channel)
    }

    override fun loadAdditional(tag: CompoundTag, registries: HolderLookup.Provider) {
        super.loadAdditional(tag, registries)
        channel = tag.getInt("Channel").coerceIn(1, 3)
        levelValue = tag.getInt("Level").coerceIn(0, LogicLevel.MAX)
    }

    override fun saveAdditional(tag: CompoundTag, registries: HolderLookup.Provider) {
        super.saveAdditional(tag, registries)
        tag.putInt("Channel", channel)
        tag.putInt("Level", levelValue)
    }

    /**
     * Passed to receive each tick as the reach around this position.
     */
    companion object { const val WIRELESS_RANGE = 120 }
}
