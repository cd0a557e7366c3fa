/*
 * Each server tick, reads the circuit input on every side except the facing one. It picks the
 * strongest input and turns that side's position in Direction.values() into a signal level. The
 * level is sent out only on the facing side.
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

class EncoderCellBlockEntity(pos: BlockPos, state: BlockState) :
    BlockEntity(AeroRegistries.ENCODER_CELL_ENTITY.get(), pos, state), LogicNode {
    private var output = 0

    fun serverTick(level: ServerLevel, pos: BlockPos, state: BlockState) {
        val facing = state.getValue(MachineBlock.FACING)
        var selected = 0
        var strongest = 0
        // Here selected is index + 1, so it runs from 1 to 6. Because the test uses a strict >,
        // the earlier side wins a tie. For example, with the strongest input on NORTH (index 2),
        // selected is 3 and the raw level is 54 before clamping.
        for ((index, side) in Direction.values().withIndex()) {
            if (side == facing) continue
            val input = LogicNetwork.readCircuitInput(level, pos, side)
            if (input > strongest) {
                strongest = input
                selected = index + 1
            }
        }
        // Encode the strongest input side as a signal level
        output = if (strongest > 0) (selected * 18).coerceIn(1, LogicLevel.MAX) else 0
        LogicNetwork.setActive(level, pos, state, output > 0)
        setChanged()
    }

    override fun logicOutputLevel(side: Direction): Int {
        val state = blockState
        // Every side except the facing one reads 0, and the hasProperty check handles states that
        // lack FACING.
        return if (state.hasProperty(MachineBlock.FACING) && side == state.getValue(MachineBlock.FACING)) output else 0
    }

    override fun loadAdditional(tag: CompoundTag, registries: HolderLookup.Provider) {
        super.loadAdditional(tag, registries)
        // A stored level is clamped into the valid signal range when it is loaded.
        output = tag.getInt("Output").coerceIn(0, LogicLevel.MAX)
    }

    override fun saveAdditional(tag: CompoundTag, registries: HolderLookup.Provider) {
        super.saveAdditional(tag, registries)
        tag.putInt("Output", output)
    }
}
