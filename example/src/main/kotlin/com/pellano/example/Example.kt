package com.pellano.example

import com.pellano.PellaNo
import com.pellano.block.MachineKind
import com.pellano.registry.AeroRegistries
import net.minecraft.core.BlockPos
import net.minecraft.core.Direction
import net.minecraft.world.InteractionHand
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.context.UseOnContext
import net.minecraft.world.level.block.Blocks
import net.minecraft.world.phys.BlockHitResult
import net.minecraft.world.phys.Vec3
import net.neoforged.api.distmarker.Dist
import net.neoforged.fml.loading.StandInHost

/**
 * Loads pellano through the host stand-in, as NeoForge loads it, and plays a logic gate into a
 * threshold converter: the gate is switched to NOT by right-clicks, then fed by a level emitter
 * that a redstone block powers.
 */
fun main() {
    val host = StandInHost.load(PellaNo.MOD_ID, Dist.DEDICATED_SERVER)
    val level = host.level()
    val player = host.player()
    // Looking west, so the machines are placed facing east.
    player.setLook(Direction.WEST)
    fun hit(pos: BlockPos) = BlockHitResult(Vec3(pos.x + 0.5, pos.y + 0.5, pos.z + 0.5), Direction.UP, pos, false)
    fun place(kind: MachineKind, pos: BlockPos) {
        val stack = ItemStack(AeroRegistries.MACHINES.getValue(kind).get())
        stack.useOn(UseOnContext(level, player, InteractionHand.MAIN_HAND, stack, hit(pos)))
    }

    val gate = BlockPos(0, 64, 0)
    val converter = gate.relative(Direction.EAST)
    place(MachineKind.LOGIC_GATE, gate)
    place(MachineKind.THRESHOLD_CONVERTER, converter)
    repeat(3) { player.gameMode.useItemOn(player, level, ItemStack.EMPTY, InteractionHand.MAIN_HAND, hit(gate)) }
    println("Gate: " + player.messages.last().string)
    repeat(2) { level.tick() }
    println("NOT of nothing -> converter redstone " + level.getSignal(converter, Direction.WEST))

    // The gate's left input is its north side when it faces east.
    place(MachineKind.LEVEL_EMITTER, gate.relative(Direction.NORTH))
    level.setBlock(gate.relative(Direction.NORTH, 2), Blocks.REDSTONE_BLOCK.defaultBlockState(), 3)
    repeat(3) { level.tick() }
    println("NOT of the emitter's 128 -> converter redstone " + level.getSignal(converter, Direction.WEST))
}
