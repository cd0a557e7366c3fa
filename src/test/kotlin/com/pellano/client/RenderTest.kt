/*
 * Checks what the block-entity renderers draw by rendering into a buffer source and taking the
 * pose of the last part drawn, the hub. Through that pose, axis maps a local direction into world
 * space, and turn measures how far the hub's x axis moves between partial ticks 0 and 0.5, so it
 * gives degrees per half tick. The tests set shaft speeds, gyro targets and logic inputs, tick the
 * level once, and compare angles within 1e-3 and axes within 1e-4. A last test reads the heat
 * pipe's tint through the block colour table.
 */
package com.pellano.client

import com.mojang.blaze3d.vertex.PoseStack
import com.pellano.registry.AeroRegistries
import com.simibubi.create.AllBlocks
import com.simibubi.create.content.kinetics.base.KineticBlockEntity
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.components.Button
import net.minecraft.client.renderer.MultiBufferSource
import net.minecraft.client.renderer.blockentity.BlockEntityRenderers
import net.minecraft.core.BlockPos
import net.minecraft.core.Direction
import net.minecraft.world.level.block.entity.BlockEntity
import org.joml.Vector3f
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import kotlin.math.acos
import kotlin.math.cos
import kotlin.math.sin

class RenderTest {
    private val c = Client()
    private val p = c.play

    /** The hub (the last part drawn) as the registered renderer draws it at this partial tick. */
    private fun hub(pos: BlockPos, partialTick: Float) = MultiBufferSource.BufferSource().also {
        // The entity must already exist at pos; the !! fails the test otherwise.
        val be = p.level.getBlockEntity(pos)!!
        // The cast lets the renderer accept the entity; packed light and overlay are both 0 since
        // only the pose is checked.
        BlockEntityRenderers.create(be.type as net.minecraft.world.level.block.entity.BlockEntityType<BlockEntity>)!!
            .render(be, partialTick, PoseStack(), it, 0, 0)
    }.blocks.last().pose

    /**
     * Copying local keeps the caller's vector unchanged, and normalizing removes any scale in the
     * pose.
     */
    private fun axis(pos: BlockPos, local: Vector3f) = hub(pos, 0f).transformDirection(Vector3f(local)).normalize()

    /** Degrees the wheel turns in half a tick. */
    private fun turn(pos: BlockPos): Double {
        val a = hub(pos, 0f).transformDirection(Vector3f(1f, 0f, 0f)).normalize()
        val b = hub(pos, 0.5f).transformDirection(Vector3f(1f, 0f, 0f)).normalize()
        // The dot product is clamped because float rounding can push it just past 1 and acos would
        // then give NaN. The angle is unsigned and at most 180, so 16 and -16 rpm both give 20
        // degrees.
        return Math.toDegrees(acos(a.dot(b).toDouble().coerceIn(-1.0, 1.0)))
    }

    /**
     * A unit vector tilted the given degrees from straight up toward a horizontal direction:
     * lean(24, NORTH) is about (0, 0.9135, -0.4067), since NORTH steps -1 on z.
     */
    private fun lean(degrees: Double, toward: Direction) = Vector3f(
        toward.stepX * sin(Math.toRadians(degrees)).toFloat(), cos(Math.toRadians(degrees)).toFloat(), toward.stepZ * sin(Math.toRadians(degrees)).toFloat(),
    )

    private fun assertVector(expected: Vector3f, actual: Vector3f) =
        assertEquals(0f, expected.distance(actual), 1e-4f, "expected $expected, was $actual")

    private fun spin(pos: BlockPos, rpm: Float) {
        (p.level.getBlockEntity(pos) as KineticBlockEntity).setSpeed(rpm)
        // One tick so the renderer sees the new speed.
        p.tick()
    }

    @Test
    fun `gyro wheel turns with the shaft, idles while active below 1 rpm`() {
        val pos = p.place(AeroRegistries.GYRO_STABILIZER, BlockPos(0, 64, 0))
        spin(pos, 16f)
        assertEquals(20.0, turn(pos), 1e-3)
        spin(pos, -16f)
        assertEquals(20.0, turn(pos), 1e-3)
        spin(pos, 0.5f)
        // At 0.5 rpm with no logic input the wheel stays still.
        assertEquals(0.0, turn(pos), 1e-3)
        // A logic input makes the gyro active: below 1 rpm its wheel idles at 18 degrees a tick.
        c.emitter(pos.relative(Direction.EAST), 64)
        p.tick()
        assertEquals(9.0, turn(pos), 1e-3)
    }

    @Test
    fun `gyro wheel leans toward its target and tilts toward the strongest logic input`() {
        val pos = p.place(AeroRegistries.GYRO_STABILIZER, BlockPos(0, 64, 0))
        val up = Vector3f(0f, 1f, 0f)
        // With no target set, the hub's up axis points straight up.
        assertVector(up, axis(pos, up))
        c.open(pos)
        // The buttons are keyed by label so each one can be pressed by its direction name.
        val buttons = c.screen.children().map { it as Button }.associateBy { it.message.string }
        for (target in listOf(Direction.NORTH, Direction.SOUTH, Direction.EAST, Direction.WEST)) {
            // The label is the direction name in title case, so NORTH becomes "North".
            buttons.getValue(target.name.lowercase().replaceFirstChar { it.uppercase() }).onPress()
            // Each horizontal target leans the wheel 24 degrees toward it.
            assertVector(lean(24.0, target), axis(pos, up))
        }
        buttons.getValue("Down").onPress()
        assertVector(Vector3f(0f, -1f, 0f), axis(pos, up))
        // Back to Up so the logic-input tilt below starts from upright.
        buttons.getValue("Up").onPress()
        // A weaker input west and a stronger one south: the wheel tilts 64/128 of 18 degrees south.
        c.emitter(pos.relative(Direction.WEST), 20)
        c.emitter(pos.relative(Direction.SOUTH), 64)
        p.tick()
        assertVector(lean(9.0, Direction.SOUTH), axis(pos, up))
        // The east input of 128 is now the strongest, so the tilt is the full 18 degrees, 128/128
        // of 18, east.
        c.emitter(pos.relative(Direction.EAST), 128)
        p.tick()
        assertVector(lean(18.0, Direction.EAST), axis(pos, up))
    }

    @Test
    fun `drive wheel turns with the speed of the shaft behind it`() {
        // Looking west places the drive facing east, its shaft on the west.
        val pos = p.place(AeroRegistries.ROTARY_LINEAR_DRIVE, BlockPos(0, 64, 0))
        val shaft = pos.relative(Direction.WEST)
        // An encased fan serves as the shaft block west of the drive.
        p.set(shaft, AllBlocks.ENCASED_FAN.defaultBlockState())
        // A faster shaft beside the drive is not behind it.
        p.set(pos.relative(Direction.NORTH), AllBlocks.ENCASED_FAN.defaultBlockState())
        (p.level.getBlockEntity(pos.relative(Direction.NORTH)) as KineticBlockEntity).setSpeed(200f)
        assertEquals(0.0, turn(pos), 1e-3)
        spin(shaft, 32f)
        // 32 rpm gives 40 degrees a half tick and -8 gives 10, so the turn follows the speed's
        // size at 1.25 degrees per rpm.
        assertEquals(40.0, turn(pos), 1e-3)
        spin(shaft, -8f)
        assertEquals(10.0, turn(pos), 1e-3)
        // The wheel spins about the drive's facing.
        assertVector(Vector3f(1f, 0f, 0f), axis(pos, Vector3f(0f, 0f, 1f)))
    }

    @Test
    fun `heat pipe tint is red on index 1 and white elsewhere`() {
        val pos = p.place(AeroRegistries.HEAT_PIPE, BlockPos(0, 64, 0))
        val colors = Minecraft.getInstance().blockColors
        val state = p.level.getBlockState(pos)
        // Tint indices 0 to 3 are read; -1 is white and 0xE2041B is used on index 1 only.
        assertEquals(listOf(-1, 0xE2041B, -1, -1), listOf(0, 1, 2, 3).map { colors.getColor(state, p.level, pos, it) })
    }
}
