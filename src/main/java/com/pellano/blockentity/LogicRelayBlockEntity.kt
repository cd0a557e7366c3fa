/*
 * Acts as a switch that reads a control level each tick from the side clockwise of its facing.
 * While that level is above LogicLevel.HALF, it passes through the level read by
 * LogicNetwork.readBackInput for the front direction; otherwise it outputs 0. Both the output and
 * the connection state persist in NBT, so the loaded values are reported until the next tick.
 */
package com.pellano.blockentity

import com.pellano.block.MachineBlock
import com.pellano.logic.LogicLevel
import com.pellano.logic.LogicNetwork
import com.pellano.logic.LogicNode
import com.pellano.registry.AeroRegistries
import net.minecraft.core.BlockPos
import net.minecraft.core.Direction
import net.minecraft.core.HolderLookup
import net.minecraft.nbt.CompoundTag
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.level.block.entity.BlockEntity
import net.minecraft.world.level.block.state.BlockState

class LogicRelayBlockEntity(
    pos: BlockPos,
    state: BlockState,
) : BlockEntity(AeroRegistries.LOGIC_RELAY_ENTITY.get(), pos, state), LogicNode {

    private var output: Int = 0
    private var connected: Boolean = false

    fun serverTick(level: ServerLevel, pos: BlockPos, state: BlockState) {
        val front = state.getValue(MachineBlock.FACING)
        val right = front.clockWise
        // Control signal comes from the right side, as logic or redstone
        val control = maxOf(
            LogicNetwork.readCircuitInput(level, pos, right),
            LogicLevel.fromRedstone(level.getSignal(pos.relative(right), right))
        )
        // The control must be strictly above HALF, so a control exactly equal to HALF leaves the
        // relay open and its output at 0.
        connected = control > LogicLevel.HALF
        output = if (connected) LogicNetwork.readBackInput(level, pos, front) else 0
        // The active flag follows the connection, not the output, so a connected relay that passes
        // through a level of 0 still shows as active.
        LogicNetwork.setActive(level, pos, state, connected)
        setChanged()
    }

    override fun logicOutputLevel(side: Direction): Int = output

    override fun loadAdditional(tag: CompoundTag, registries: HolderLookup.Provider) {
        super.loadAdditional(tag, registries)
        output = tag.getInt("Output").coerceIn(0, LogicLevel.MAX)
        // A missing key loads as false, so the relay starts disconnected until its next tick.
        connected = tag.getBoolean("Connected")
    }

    override fun saveAdditional(tag: CompoundTag, registries: HolderLookup.Provider) {
        super.saveAdditional(tag, registries)
        tag.putInt("Output", output)
        tag.putBoolean("Connected", connected)
    }
}
