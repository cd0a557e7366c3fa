/*
 * Computes a one-bit full adder once per server tick and exposes the result to the logic network
 * through logicOutputLevel. serverTick is the only writer of sum and carry, and logicOutputLevel
 * reads them on demand. Both values are saved, so the outputs keep their last result across a
 * reload until the next tick recomputes them.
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

/**
 * One-bit full adder: two gate inputs plus the back input as Carry In.
 * Outputs Sum on front and Carry Out on top in analog form (0 or 128).
 */
class FullAdderCellBlockEntity(
    pos: BlockPos,
    state: BlockState
) : BlockEntity(AeroRegistries.FULL_ADDER_CELL_ENTITY.get(), pos, state), LogicNode {
    private var sum = 0
    private var carry = 0

    fun serverTick(level: ServerLevel, pos: BlockPos, state: BlockState) {
        val facing = state.getValue(MachineBlock.FACING)
        // Each input counts as high only when strictly above LogicLevel.HALF, so a level exactly
        // equal to HALF reads as low.
        val a = LogicNetwork.readGateInput(level, pos, facing, false) > LogicLevel.HALF
        val b = LogicNetwork.readGateInput(level, pos, facing, true) > LogicLevel.HALF
        val cin = LogicNetwork.readBackInput(level, pos, facing) > LogicLevel.HALF

        // Sum is the parity of the high inputs and Carry is high when at least two are; for
        // example A and Carry In high with B low gives count 2, so sum 0 and carry MAX.
        val count = listOf(a, b, cin).count { it }
        sum = if (count % 2 == 1) LogicLevel.MAX else 0
        carry = if (count >= 2) LogicLevel.MAX else 0
        LogicNetwork.setActive(level, pos, state, sum > 0 || carry > 0)
        setChanged()
    }

    override fun logicOutputLevel(side: Direction): Int {
        // A state without FACING cannot tell the front from other sides, so every side reads 0.
        if (!blockState.hasProperty(MachineBlock.FACING)) {
            return 0
        }

        val facing = blockState.getValue(MachineBlock.FACING)
        return when (side) {
            facing -> sum
            Direction.UP -> carry
            else -> 0
        }
    }

    override fun loadAdditional(tag: CompoundTag, registries: HolderLookup.Provider) {
        super.loadAdditional(tag, registries)
        // Clamped so a saved value outside 0..MAX cannot yield an out-of-range output; a missing
        // key reads as 0.
        sum = tag.getInt("Sum").coerceIn(0, LogicLevel.MAX)
        carry = tag.getInt("Carry").coerceIn(0, LogicLevel.MAX)
    }

    override fun saveAdditional(tag: CompoundTag, registries: HolderLookup.Provider) {
        super.saveAdditional(tag, registries)
        tag.putInt("Sum", sum)
        tag.putInt("Carry", carry)
    }
}
