/*
 * Each server tick reads the logic level behind the side given by FACING and publishes it on the
 * bus under this instance's id and channel. It also lights the active state when that level is
 * above zero. configure cycles the channel through 1..3. The level is overwritten every tick, so
 * the saved value only matters until the first tick after loading.
 */
package com.pellano.blockentity

import com.pellano.block.MachineBlock
import com.pellano.logic.ConfigurableBlockEntity
import com.pellano.logic.LogicLevel
import com.pellano.logic.LogicNetwork
import com.pellano.logic.WirelessLogicBus
import com.pellano.registry.AeroRegistries
import net.minecraft.core.BlockPos
import net.minecraft.core.HolderLookup
import net.minecraft.nbt.CompoundTag
import net.minecraft.network.chat.Component
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.entity.player.Player
import net.minecraft.world.level.block.entity.BlockEntity
import net.minecraft.world.level.block.state.BlockState
import java.util.UUID

/** Broadcasts the logic level read from its back side to Wireless Receivers on the same channel. */
class WirelessSenderBlockEntity(pos: BlockPos, state: BlockState) : BlockEntity(
    AeroRegistries.WIRELESS_SENDER_ENTITY.get(), pos, state
), ConfigurableBlockEntity {
    /**
     * Random for each instance and never saved, so a reloaded sender publishes under a new id.
     */
    private val id = UUID.randomUUID()
    private var channel = 1
    private var levelValue = 0

    fun serverTick(level: ServerLevel, pos: BlockPos, state: BlockState) {
        val facing = state.getValue(MachineBlock.FACING)
        // Not marked dirty here because the level is read again every tick.
        levelValue = LogicNetwork.readBackInput(level, pos, facing)
        // Publishes every tick, including a level of zero.
        WirelessLogicBus.publish(level, id, pos, channel, levelValue)
        LogicNetwork.setActive(level, pos, state, levelValue > 0)
    }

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
}
