/*
 * Each server tick reads two logic inputs beside the gate, combines them according to the selected
 * GateMode, and publishes the result through logicOutputLevel. The configure method changes the
 * mode by stepping forward or back through the enum. Both the mode and the last output are saved
 * to NBT and restored from it, so after loading the block reports the saved output until the next
 * tick recomputes it.
 */
package com.pellano.blockentity

import com.pellano.block.MachineBlock
import com.pellano.logic.ConfigurableBlockEntity
import com.pellano.logic.LogicLevel
import com.pellano.logic.LogicNetwork
import com.pellano.logic.LogicNode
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

class LogicGateBlockEntity(
    pos: BlockPos,
    state: BlockState,
) : BlockEntity(AeroRegistries.LOGIC_GATE_ENTITY.get(), pos, state), LogicNode, ConfigurableBlockEntity {

    /**
     * The mode is saved by its index in GateMode.entries, so the order of the enum entries fixes
     * what a stored value means.
     */
    private var mode: GateMode = GateMode.OR
    private var output: Int = 0

    fun serverTick(level: ServerLevel, pos: BlockPos, state: BlockState) {
        val front = state.getValue(MachineBlock.FACING)
        // The two reads differ only in their final flag, and every mode below uses both results
        // except NOT, which uses only left.
        val left = LogicNetwork.readGateInput(level, pos, front, false)
        val right = LogicNetwork.readGateInput(level, pos, front, true)
        // Logic levels run from 0 to 128
        output = when (mode) {
            GateMode.OR -> maxOf(left, right)
            GateMode.AND -> minOf(left, right)
            // An input counts as on when it is above zero, so inputs of 40 and 0 give 40, while 40
            // and 60 give 0.
            GateMode.XOR -> if ((left > 0) xor (right > 0)) maxOf(left, right) else 0
            GateMode.NOT -> LogicLevel.MAX - left
            GateMode.NAND -> LogicLevel.MAX - minOf(left, right)
            GateMode.NOR -> LogicLevel.MAX - maxOf(left, right)
            // Inputs within one level of each other count as equal
            GateMode.XNOR -> if (kotlin.math.abs(left - right) <= 1) LogicLevel.MAX else 0
        }.coerceIn(0, LogicLevel.MAX)
        // The when result is first clamped to 0..MAX, so NOT with an input above MAX gives 0; the
        // block is marked active only for a positive output.
        LogicNetwork.setActive(level, pos, state, output > 0)
        setChanged()
    }

    override fun logicOutputLevel(side: Direction): Int = output

    override fun configure(player: Player, alternate: Boolean): Component {
        mode = if (alternate) mode.previous() else mode.next()
        setChanged()
        return Component.translatable("message.pellano.gate_mode", mode.display)
    }

    override fun loadAdditional(tag: CompoundTag, registries: HolderLookup.Provider) {
        super.loadAdditional(tag, registries)
        // An ordinal outside the enum falls back to OR, and a missing key reads as 0, which is
        // also OR.
        mode = GateMode.entries.getOrElse(tag.getInt("Mode")) { GateMode.OR }
        output = tag.getInt("Output").coerceIn(0, LogicLevel.MAX)
    }

    override fun saveAdditional(tag: CompoundTag, registries: HolderLookup.Provider) {
        super.saveAdditional(tag, registries)
        tag.putInt("Mode", mode.ordinal)
        tag.putInt("Output", output)
    }

    enum class GateMode(val display: String) {
        OR("OR"),
        AND("AND"),
        XOR("XOR"),
        NOT("NOT"),
        NAND("NAND"),
        NOR("NOR"),
        XNOR("XNOR");

        fun next(): GateMode = entries[(ordinal + 1) % entries.size]
        /**
         * Adding entries.size first keeps the left operand non-negative, because Kotlin's % keeps
         * that operand's sign; from OR (0) this gives (0 + 7 - 1) % 7 = 6, which is XNOR.
         */
        fun previous(): GateMode = entries[(ordinal + entries.size - 1) % entries.size]
    }
}
