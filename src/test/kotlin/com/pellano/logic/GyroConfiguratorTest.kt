/*
 * Tests the logic configurator item and the gyro stabilizer. A right-click with the configurator
 * steps a logic gate forward through its modes and a sneaking one steps it back; a sneaking click
 * on a level emitter opens its menu, and with no player the item passes. The gyro maps shaft speed
 * to a redstone level and tilts toward its strongest neighbouring level emitter. It takes its
 * target direction from a menu button and keeps its state over a reload, loading out-of-range
 * directions as valid ones.
 */
package com.pellano.logic

import com.pellano.Play
import com.pellano.block.GyroStabilizerBlock
import com.pellano.block.MachineKind
import com.pellano.blockentity.GyroStabilizerBlockEntity
import com.pellano.menu.GyroConfigMenu
import com.pellano.menu.LevelEmitterMenu
import com.pellano.registry.AeroRegistries
import net.minecraft.core.BlockPos
import net.minecraft.core.Direction.*
import net.minecraft.world.InteractionHand
import net.minecraft.world.InteractionResult
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.context.UseOnContext
import net.minecraft.world.level.block.Blocks
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class GyroConfiguratorTest {
    /**
     * JUnit makes a new test instance per test by default, so each test gets its own Play.
     */
    private val play = Play()
    /**
     * A getter, so each read builds a new configurator stack.
     */
    private val configurator get() = ItemStack(AeroRegistries.LOGIC_CONFIGURATOR.get())

    /**
     * Sets the emitter's level through its menu button id, then powers it with a redstone block on
     * top.
     */
    private fun emitter(pos: BlockPos, level: Int) {
        play.place(MachineKind.LEVEL_EMITTER, pos)
        play.use(pos)
        play.player.containerMenu.clickMenuButton(play.player, level)
        play.set(pos.above(), Blocks.REDSTONE_BLOCK.defaultBlockState())
    }

    @Test
    fun `logic configurator configures, opens menus, and does nothing without a player`() {
        val g = play.place(MachineKind.LOGIC_GATE, BlockPos(0, 80, 40))
        play.use(g, configurator)
        assertEquals("Gate mode: AND", play.lastMessage)
        play.use(g, configurator, sneaking = true)
        play.use(g, configurator, sneaking = true)
        // Sneaking steps the mode backward: from AND twice gives XNOR.
        assertEquals("Gate mode: XNOR", play.lastMessage)
        val sent = play.player.messages.size
        val stack = configurator
        // With a null player the item returns PASS and sends no message.
        assertEquals(InteractionResult.PASS, stack.useOn(UseOnContext(play.level, null, InteractionHand.MAIN_HAND, stack, play.hit(g))))
        val e = play.place(MachineKind.LEVEL_EMITTER, BlockPos(4, 80, 40))
        play.player.closeContainer()
        play.use(e, configurator, sneaking = true)
        assertTrue(play.player.containerMenu is LevelEmitterMenu)
        // Opening the emitter's menu sent no chat message.
        assertEquals(sent, play.player.messages.size)
        play.use(g, configurator, sneaking = true)
        assertEquals("Gate mode: NOR", play.lastMessage)
        // On a block with no logic block at it the configurator passes.
        assertEquals(InteractionResult.PASS, play.use(BlockPos(8, 80, 40), configurator, sneaking = true))
    }

    @Test
    fun `gyro stabilizer gives redstone from its shaft speed, tilts to its strongest input and takes its target from the menu`() {
        val g = BlockPos(20, 80, 40)
        play.place(AeroRegistries.GYRO_STABILIZER, g)
        val gyro = play.entity<GyroStabilizerBlockEntity>(g)
        // For each speed one tick runs, then the redstone level is read at the east neighbour.
        val signals = listOf(0f, 0.5f, 1f, 47f, -16f, 223f, 224f, -3000f).map { rpm ->
            play.entity<GyroStabilizerBlockEntity>(g).setSpeed(rpm)
            play.tick()
            play.level.getBestNeighborSignal(g.relative(EAST))
        }
        // The sign of the speed does not matter; 224 and above, as well as -3000, reach 15.
        assertEquals(listOf(0, 0, 1, 3, 2, 14, 15, 15), signals)
        assertTrue(play.level.getBlockState(g).getValue(GyroStabilizerBlock.ACTIVE))
        assertEquals(-3000f, play.entity<GyroStabilizerBlockEntity>(g).speed)
        emitter(g.relative(NORTH), 100)
        emitter(g.relative(WEST), 50)
        play.tick(2)
        // Of the emitters at 100 to the north and 50 to the west, the tilt follows the stronger
        // one, NORTH at 100.
        assertEquals(NORTH to 100, gyro.visualTiltDirection to gyro.visualTiltLevel)
        play.use(g)
        val menu = play.player.containerMenu as GyroConfigMenu
        assertTrue(menu.clickMenuButton(play.player, 3))
        // Button 3 is accepted and sets the target to SOUTH, while button 6 is refused.
        assertFalse(menu.clickMenuButton(play.player, 6))
        assertEquals(SOUTH, play.entity<GyroStabilizerBlockEntity>(g).visualTargetDirection)
        val copy = play.reload(play.entity<GyroStabilizerBlockEntity>(g))
        assertEquals(listOf(SOUTH, NORTH, 100, 15), listOf(copy.visualTargetDirection, copy.visualTiltDirection, copy.visualTiltLevel, copy.redstoneOutput))
        // Target 9 and tilt -1 are out of range; loading them gives UP and NORTH.
        val tag = copy.saveWithoutMetadata(play.level.registryAccess()).apply { putInt("TargetDirection", 9); putInt("TiltDirection", -1) }
        copy.loadWithComponents(tag, play.level.registryAccess())
        assertEquals(UP to NORTH, copy.visualTargetDirection to copy.visualTiltDirection)
    }
}
