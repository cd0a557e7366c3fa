/*
 * Averages the logic levels of a row of LogicNode cells lined up in front of the controller and
 * re-emits that average from its back face. Each server tick, serverTick walks up to MAX_CELLS
 * positions along facing and stops at the first position with no LogicNode. It stores the average
 * in output, which logicOutputLevel then serves to neighbours, and records the counted cells in
 * cells. Both values are saved and clamped on load.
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

class CalculatorControllerBlockEntity(pos: BlockPos, state: BlockState) :
    BlockEntity(AeroRegistries.CALCULATOR_CONTROLLER_ENTITY.get(), pos, state),
    LogicNode {

    private var output: Int = 0
    private var cells: Int = 0

    fun serverTick(level: ServerLevel, pos: BlockPos, state: BlockState) {
        val facing = state.getValue(MachineBlock.FACING)
        var cellPos = pos.relative(facing)
        var sum = 0
        var count = 0

        // A position without a LogicNode does not advance cellPos, so later iterations read the
        // same spot and the scan ends at the first gap.
        repeat(MAX_CELLS) {
            val neighbor = level.getBlockEntity(cellPos) ?: return@repeat
            val node = neighbor as? LogicNode ?: return@repeat
            // Each cell is asked for its level on its facing side, the same direction the scan
            // travels.
            sum += node.logicOutputLevel(facing)
            count++
            cellPos = cellPos.relative(facing)
        }

        cells = count
        // Integer division rounds down, and max(1, count) turns an empty row into 0 rather than a
        // division by zero; cells at 15, 7 and 0 give 22 / 3 = 7.
        output = LogicLevel.clamp(sum / Math.max(1, count))

        LogicNetwork.setActive(level, pos, state, output > 0)
        setChanged()
    }

    override fun logicOutputLevel(side: Direction): Int {
        val state = blockState
        // Without a FACING property there is no back face to output on, so every side reads 0.
        if (!state.hasProperty(MachineBlock.FACING)) {
            return 0
        }
        // Only the back face, pointing away from the cell row, carries the output.
        val outputSide = state.getValue(MachineBlock.FACING).opposite
        return if (side == outputSide) output else 0
    }

    override fun loadAdditional(tag: CompoundTag, registries: HolderLookup.Provider) {
        super.loadAdditional(tag, registries)
        output = tag.getInt("Output").coerceIn(0, LogicLevel.MAX)
        cells = tag.getInt("Cells").coerceIn(0, MAX_CELLS)
    }

    override fun saveAdditional(tag: CompoundTag, registries: HolderLookup.Provider) {
        super.saveAdditional(tag, registries)
        tag.putInt("Output", output)
        tag.putInt("Cells", cells)
    }

    companion object {
        private const val MAX_CELLS = 32
    }
}
