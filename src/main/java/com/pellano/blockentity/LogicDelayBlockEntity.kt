/*
 * A signal delay line. Each server tick it samples the logic level at its back input, queues it
 * with a release tick, and moves every due entry to the output. The output is reported on every
 * side and also drives LogicNetwork activity. configure changes the delay in 10 ms steps within
 * 0..5000 ms.
 */
package com.pellano.blockentity

import com.pellano.block.MachineBlock
import com.pellano.logic.ConfigurableBlockEntity
import com.pellano.logic.LogicLevel
import com.pellano.logic.LogicNetwork
import com.pellano.logic.LogicNode
import com.pellano.registry.AeroRegistries
import java.util.ArrayDeque
import net.minecraft.core.BlockPos
import net.minecraft.core.Direction
import net.minecraft.core.HolderLookup
import net.minecraft.nbt.CompoundTag
import net.minecraft.network.chat.Component
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.entity.player.Player
import net.minecraft.world.level.block.entity.BlockEntity
import net.minecraft.world.level.block.state.BlockState

class LogicDelayBlockEntity(
    pos: BlockPos,
    state: BlockState
) : BlockEntity(AeroRegistries.LOGIC_DELAY_ENTITY.get(), pos, state), LogicNode, ConfigurableBlockEntity {
    companion object {
        private const val MS_PER_TICK = 50
        private const val MAX_QUEUE = 128

        // Rounds up to whole ticks.
        private fun msToTicks(ms: Int): Long {
            val ticks = (ms + (MS_PER_TICK - 1)) / MS_PER_TICK
            return ticks.toLong().coerceAtLeast(0L)
        }
    }

    private var delayMs: Int = 100
    private var output: Int = 0
    /**
     * Pairs of (release game time, input level), appended in tick order.
     */
    private val queue = ArrayDeque<Pair<Long, Int>>()

    fun serverTick(level: ServerLevel, pos: BlockPos, state: BlockState) {
        val facing = state.getValue(MachineBlock.FACING)
        val input = LogicNetwork.readBackInput(level, pos, facing)
        // With a zero delay the new entry is due in the same tick and goes straight to the output.
        val releaseAt = level.gameTime + msToTicks(delayMs)
        queue.addLast(releaseAt to input)

        // When several entries are due at once, the last one released sets the output.
        while (queue.isNotEmpty() && queue.first().first <= level.gameTime) {
            output = LogicLevel.clamp(queue.removeFirst().second)
        }

        // Drops the oldest entries past 128. At the 5000 ms cap (100 ticks) the queue holds about
        // 100 entries.
        while (queue.size > MAX_QUEUE) {
            queue.removeFirst()
        }
        LogicNetwork.setActive(level, pos, state, output > 0)
        setChanged()
    }

    override fun logicOutputLevel(side: Direction): Int = output

    override fun configure(player: Player, alternate: Boolean): Component {
        // The alternate action shortens the delay, and the normal action lengthens it.
        delayMs = if (alternate) delayMs - 10 else delayMs + 10
        if (delayMs < 0) delayMs = 0
        if (delayMs > 5000) delayMs = 5000
        setChanged()
        return Component.translatable("message.pellano.delay_ms", delayMs)
    }

    /**
     * The queue is not saved, so pending inputs are lost on reload while the last output is kept.
     */
    override fun loadAdditional(tag: CompoundTag, registries: HolderLookup.Provider) {
        super.loadAdditional(tag, registries)
        delayMs = tag.getInt("DelayMs").coerceIn(0, 5000)
        output = tag.getInt("Output").coerceIn(0, LogicLevel.MAX)
    }

    override fun saveAdditional(tag: CompoundTag, registries: HolderLookup.Provider) {
        super.saveAdditional(tag, registries)
        tag.putInt("DelayMs", delayMs)
        tag.putInt("Output", output)
    }
}
