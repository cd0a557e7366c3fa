/*
 * Tests of the steam machines: each builds a row along x at y 64 with `pipe` and `machine`, where
 * a machine at x 1 looks WEST so its back touches the pipe at x 0 and its front the pipe at x 2. A
 * test sets steam, speeds or menu buttons, advances the world with `Play.tick`, then checks
 * pressures, temperatures, kinetic speed and capacity, redstone signals, moved blocks and saved
 * state. Many tests add a second row at a larger z as a control, far enough away that the rows do
 * not join. The rotary linear drive rows are the exception: they are driven by an encased fan
 * rather than by steam.
 */
package com.pellano.steam

import com.pellano.Play
import com.pellano.block.MachineBlock
import com.pellano.block.MachineKind
import com.pellano.blockentity.BalloonOutputValveBlockEntity
import com.pellano.blockentity.PressureSensorBlockEntity
import com.pellano.blockentity.PressureValveBlockEntity
import com.pellano.blockentity.SteamCheckValveBlockEntity
import com.pellano.blockentity.SteamCompressorBlockEntity
import com.pellano.blockentity.SteamPistonBlockEntity
import com.pellano.blockentity.SteamPumpBlockEntity
import com.pellano.blockentity.SteamTurbineBlockEntity
import com.pellano.registry.AeroRegistries
import com.simibubi.create.AllBlocks
import com.simibubi.create.AllItems
import com.simibubi.create.content.kinetics.base.KineticBlockEntity
import dev.ryanhcode.sable.SableCompanion
import net.minecraft.core.Direction
import net.minecraft.world.item.ItemStack
import net.minecraft.world.level.block.Blocks
import net.minecraft.world.level.block.RedStoneWireBlock
import net.minecraft.network.chat.Component
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class SteamMachineTest {
    /**
     * Block at x,64,z, used to find where a pushed or pulled column ended up.
     */
    private fun Play.blockAt(x: Int, z: Int = 0) = level.getBlockState(at(x, z)).block

    @Test
    fun `a compressor turned at 64 rpm pushes steam hotter out of its front, and nothing below 1 rpm`() {
        val p = Play()
        val back = p.pipe(0, steam = 40.0)
        val compressor = p.machine<SteamCompressorBlockEntity>(MachineKind.STEAM_COMPRESSOR, 1)
        val front = p.pipe(2)
        p.pipe(0, z = 2, steam = 40.0)
        val idle = p.machine<SteamCompressorBlockEntity>(MachineKind.STEAM_COMPRESSOR, 1, z = 2)
        val idleFront = p.pipe(2, z = 2)
        // The speed is negative, yet the expected total below uses 64, so only its magnitude sets
        // how much is compressed.
        compressor.setSpeed(-64f)
        // 0.9 rpm is under the 1 rpm floor, so this control row should move nothing at all.
        idle.setSpeed(0.9f)
        p.tick(100)
        // All the steam compressed in 100 ticks sits either in this front (east) node or in the
        // pipe beyond it; 0.32 × 100 = 32.
        val out = compressor.steamNodeForSide(Direction.EAST)!!
        // 64 / 200 compressed a tick
        assertEquals(0.32 * 100, front.pressure + out.pressure, 1e-6)
        assertTrue(front.pressure > 15.0)
        // The outlet must be more than 50 °C hotter than the back (west) node, which shows the
        // compression heats the steam.
        assertTrue(out.steamTemperatureC > compressor.steamNodeForSide(Direction.WEST)!!.steamTemperatureC + 50, "${out.steamTemperatureC}")
        assertTrue(back.pressure < 40.0)
        assertEquals(0.0, idleFront.pressure + idle.steamNodeForSide(Direction.EAST)!!.pressure)
        val state = p.level.getBlockState(at(1))
        // The compressor block offers shafts up and down but none toward its front.
        assertEquals(listOf(true, true, false), listOf(Direction.UP, Direction.DOWN, Direction.EAST).map { (state.block as MachineBlock).hasShaftTowards(p.level, at(1), state, it) })
    }

    @Test
    fun `steam pushed into an empty compressor keeps its source's temperature`() {
        val p = Play()
        val back = p.pipe(0, steam = 40.0)
        val compressor = p.machine<SteamCompressorBlockEntity>(MachineKind.STEAM_COMPRESSOR, 1)
        p.tick(4)
        val input = compressor.steamNodeForSide(Direction.WEST)!!
        assertTrue(input.pressure > 0.0)
        // The input node is measured by its base temperature, which should match the source pipe's
        // to within 0.2 °C.
        assertEquals(back.steamTemperatureC, input.baseTemperatureC, 0.2)
    }

    @Test
    fun `a pump moves steam from back to front in batches of five ticks`() {
        val p = Play()
        val back = p.pipe(0, steam = 90.0, material = SteamMaterial.IRON)
        val pump = p.machine<SteamPumpBlockEntity>(MachineKind.STEAM_PUMP, 1)
        val front = p.pipe(2)
        // 128 rpm moves 8 a tick, handed over as one batch of 40.
        pump.setSpeed(128f)
        p.tick(3)
        // Nothing reaches the front before the batch completes; the fourth tick delivers it.
        assertEquals(0.0, front.pressure)
        p.tick()
        // 128 / 16 = 8 a tick, 40 a batch
        assertEquals(40.0, front.pressure, 1e-9)
        p.tick(4)
        assertEquals(40.0, front.pressure, 1e-9)
        p.tick()
        // The second batch stops at 5: back 50 and front 40 even out at 45 each rather than taking
        // a full 40.
        assertEquals(45.0, front.pressure, 1e-9)
        assertEquals(45.0, back.pressure, 1e-9)
        // Below 1 rpm the pump moves nothing, even with 20 added behind it, and its block drops
        // ACTIVE.
        pump.setSpeed(0.5f)
        back.receiveSteam(20.0)
        p.tick(10)
        assertEquals(45.0, front.pressure, 1e-9)
        assertFalse(p.level.getBlockState(at(1)).getValue(MachineBlock.ACTIVE))
    }

    @Test
    fun `steam through a turbine turns it with speed and capacity from pressure and flow, easing off without flow`() {
        val p = Play()
        // The turbine is placed before its pipes, so the iron pipe's 90 and the empty front meet
        // it at the same time.
        val turbine = p.machine<SteamTurbineBlockEntity>(MachineKind.STEAM_TURBINE, 1)
        p.pipe(0, steam = 90.0, material = SteamMaterial.IRON)
        val front = p.pipe(2)
        p.tick(4)
        assertEquals(45.0, front.pressure, 1e-9)
        // gap 90 and 45 over 5 ticks: target 90 * 1.25 + 9 * 2, capacity 9 * 24, each eased by 0.35
        assertEquals(130.5f * 0.35f, turbine.speed, 1e-3f)
        assertEquals(216f * 0.35f, turbine.calculateAddedStressCapacity(), 1e-3f)
        // the front now holds more than the back: no flow, so both ease off by 8 % a batch
        p.tick(5)
        assertEquals(130.5f * 0.35f * 0.92f, turbine.speed, 1e-3f)
        assertEquals(216f * 0.35f * 0.92f, turbine.calculateAddedStressCapacity(), 1e-3f)
        // and come to rest
        p.tick(400)
        assertEquals(listOf(0f, 0f), listOf(turbine.speed, turbine.calculateAddedStressCapacity()))
    }

    @Test
    fun `a check valve passes steam only from back to front`() {
        val p = Play()
        val back = p.pipe(0, steam = 40.0)
        p.machine<SteamCheckValveBlockEntity>(MachineKind.STEAM_CHECK_VALVE, 1)
        val front = p.pipe(2)
        // The reverse row puts the steam in front, against the valve's direction.
        val reverseBack = p.pipe(0, z = 2)
        p.machine<SteamCheckValveBlockEntity>(MachineKind.STEAM_CHECK_VALVE, 1, z = 2)
        val reverseFront = p.pipe(2, z = 2, steam = 40.0)
        p.tick(200)
        // The forward row shares its 40 among the back pipe, the valve and the front pipe, about
        // 13.3 each.
        listOf(back, front).forEach { assertEquals(40.0 / 3, it.pressure, 0.5) }
        assertEquals(0.0, reverseBack.pressure)
        assertEquals(40.0, reverseFront.pressure)
    }

    @Test
    fun `a pressure valve takes only the excess over its threshold, dumps all or holds it and signals`() {
        val p = Play()
        // Three rows at z 0, 2 and 4 each get a 30 supply and a pressure valve; only the first two
        // get a front pipe.
        val (supplies, valves) = listOf(0, 2, 4).map { z ->
            p.pipe(0, z, steam = 30.0) to p.machine<PressureValveBlockEntity>(MachineKind.PRESSURE_VALVE, 1, z)
        }.unzip()
        val fronts = listOf(p.pipe(2), p.pipe(2, z = 2))
        // a check valve facing the pressure valve takes nothing from it
        p.machine<SteamCheckValveBlockEntity>(MachineKind.STEAM_CHECK_VALVE, 2, z = 4, look = Direction.EAST)
        p.use(at(1, 2))
        // Button 0 switches the middle valve to dump-all, as the reload test also shows.
        p.player.containerMenu.clickMenuButton(p.player, 0)
        p.tick(20)
        // Every supply is left at 8, so each valve took 30 − 8 = 22.
        assertEquals(listOf(8.0, 8.0, 8.0), supplies.map { it.pressure })
        // Overflow keeps 8 and passes 14, dump-all passes all 22, and the blocked valve holds all
        // 22.
        assertEquals(listOf(8.0, 0.0, 22.0), valves.map { it.currentPressure })
        assertEquals(listOf(14.0, 22.0), fronts.map { it.pressure })
        // Only the blocked valve, still holding its steam, gives a signal, 15 upward.
        assertEquals(listOf(0, 0, 15), listOf(0, 2, 4).map { p.level.getSignal(at(1, it), Direction.UP) })
    }

    @Test
    fun `a pressure sensor gives pressure over capacity on 128 at its front`() {
        val p = Play()
        p.pipe(0, steam = 32.0)
        val sensor = p.machine<PressureSensorBlockEntity>(MachineKind.PRESSURE_SENSOR, 1)
        // This sensor has no pipe behind it, so it should read 0.
        val lonely = p.machine<PressureSensorBlockEntity>(MachineKind.PRESSURE_SENSOR, 1, z = 3)
        // one set facing up does not read the pipe above it through its output side
        p.set(at(4, y = 63), AeroRegistries.MACHINES.getValue(MachineKind.PRESSURE_SENSOR).get().defaultBlockState().setValue(MachineBlock.FACING, Direction.UP))
        p.pipe(4, steam = 32.0)
        p.tick()
        // The front (east) carries the reading, 64 on the 0–128 scale; the back gives 0.
        assertEquals(listOf(64, 0), listOf(Direction.EAST, Direction.WEST).map { sensor.logicOutputLevel(it) })
        assertEquals(0, lonely.logicOutputLevel(Direction.EAST))
        assertEquals(0, p.entity<PressureSensorBlockEntity>(at(4, y = 63)).logicOutputLevel(Direction.UP))
    }

    /**
     * Builds a pipe at x 0, a piston at x 1, poles at x 2–5 and a stone at x 6, so the stone marks
     * how far the column moved.
     */
    private fun Play.pistonRow(z: Int, steam: Double): SteamPistonBlockEntity {
        pipe(0, z, steam = steam)
        val piston = machine<SteamPistonBlockEntity>(MachineKind.STEAM_PISTON, 1, z)
        (2..5).forEach { set(at(it, z), AllBlocks.PISTON_EXTENSION_POLE.defaultBlockState()) }
        set(at(6, z), Blocks.STONE.defaultBlockState())
        return piston
    }

    @Test
    fun `a steam piston extends with its fill, pushes the column past its poles and lifts its sub-level`() = withAeronautics {
        val p = Play()
        // The sub-level spans x 0 to 9, so the forces the piston pushes land on it.
        val lift = SableCompanion.INSTANCE.declareSubLevel(p.level, at(0), at(9))
        val piston = p.pistonRow(0, 44.0)
        p.tick(40)
        // With the copper pipe behind it, the piston's capacity is 32 rather than its default of
        // 64.
        assertEquals(32.0, piston.steamCapacity)
        val ratio = piston.pressure / piston.steamCapacity
        // The wanted extension is the fill ratio scaled to four blocks and rounded; here it is 3.
        assertEquals(3, Math.round(4 * ratio).toInt())
        // Three blocks out, the stone sits at x 9 and x 6–8 are clear.
        assertEquals(listOf(Blocks.AIR, Blocks.AIR, Blocks.AIR, Blocks.STONE), (6..9).map { p.blockAt(it) })
        assertEquals(AllBlocks.PISTON_EXTENSION_POLE, p.blockAt(5))
        // The push goes along +x only, as ratio × 3 × 120.
        assertEquals(listOf(ratio * 3 * 120, 0.0, 0.0), lift.forces.last().let { listOf(it.x, it.y, it.z) })
        // without the pipe its limit is the default 64, so its fill now asks for one block out
        p.level.removeBlock(at(0), false)
        p.tick(3)
        assertEquals(1, Math.round(4 * piston.pressure / 64).toInt())
        // Extension 1 pulls the stone back to x 7, one block past its start at 6.
        assertEquals(Blocks.STONE, p.blockAt(7))
    }

    @Test
    fun `two steam pistons side by side work`() {
        val p = Play()
        val first = p.pistonRow(0, 20.0)
        // This piston has no pipe; its only steam-bearing neighbour is the first piston, so any
        // steam crossed sideways between the two.
        val second = p.machine<SteamPistonBlockEntity>(MachineKind.STEAM_PISTON, 1, z = 1)
        p.tick(20)
        assertEquals(32.0, first.steamCapacity)
        // Without a pipe, the capacity falls back to the default of 64.
        assertEquals(64.0, second.steamCapacity)
        assertTrue(second.pressure > 0.0)
    }

    @Test
    fun `a balloon valve feeds its sub-level, bursts under overpressure only while feeding and a copper sheet mends it`() = withAeronautics {
        val p = Play()
        // Only the row at z 0 lies inside the sub-level; the row at z 2 has no balloon to feed.
        SableCompanion.INSTANCE.declareSubLevel(p.level, at(0), at(1))
        val pipe = p.pipe(0, steam = 40.0)
        val valve = p.machine<BalloonOutputValveBlockEntity>(MachineKind.BALLOON_OUTPUT_VALVE, 1)
        val outside = p.pipe(0, z = 2, steam = 40.0)
        val kept = p.machine<BalloonOutputValveBlockEntity>(MachineKind.BALLOON_OUTPUT_VALVE, 1, z = 2)
        val input = valve.steamNodeForSide(Direction.WEST)!!
        p.tick(200)
        // Within 200 ticks the inside valve has drained its pipe into the sub-level and kept
        // nothing in its input.
        assertTrue(pipe.pressure < 0.5 && input.pressure == 0.0)
        // The outside valve has nowhere to send steam, so its row still holds all 40.
        assertEquals(40.0, outside.pressure + kept.steamNodeForSide(Direction.WEST)!!.pressure, 1e-9)
        // Removing the pipe leaves nothing to refill the input, so the numbers below come only
        // from the valve.
        p.level.removeBlock(pipe.blockPos, false)
        input.receiveSteam(226.0)
        // The outside valve is topped up to exactly 180 without bursting, because bursting needs
        // feeding as well.
        val held = kept.steamNodeForSide(Direction.WEST)!!.apply { receiveSteam(180.0 - pressure) }
        p.tick()
        // Overpressure while feeding bursts it: one tick later it holds (226 − 24) × 0.25 = 50.5.
        assertEquals((226.0 - 24) * 0.25, input.pressure, 1e-9)
        assertEquals(10.0, held.receiveSteam(10.0))
        // Once burst, the input refuses new steam, while the unburst valve above took all 10.
        assertEquals(0.0, input.receiveSteam(10.0))
        p.tick()
        // Each further tick bleeds 1.2 from the burst input.
        assertEquals((226.0 - 24) * 0.25 - 1.2, input.pressure, 1e-9)
        p.use(at(1), ItemStack(AllItems.COPPER_SHEET))
        assertEquals("Pipe repaired", p.lastMessage)
        assertEquals(10.0, input.receiveSteam(10.0))
    }

    /**
     * Builds an encased fan at x 0 as the shaft source, the drive at x 1 and a stone at x 2, and
     * returns the fan's entity with its speed set.
     */
    private fun Play.drive(z: Int, speed: Float): KineticBlockEntity {
        set(at(0, z), AllBlocks.ENCASED_FAN.defaultBlockState())
        place(AeroRegistries.ROTARY_LINEAR_DRIVE, at(1, z))
        set(at(2, z), Blocks.STONE.defaultBlockState())
        return entity<KineticBlockEntity>(at(0, z)).also { it.setSpeed(speed) }
    }

    @Test
    fun `a rotary linear drive strokes the column by its redstone and stops below 1 rpm`() {
        val p = Play()
        p.drive(0, 256f)
        p.drive(3, -256f)
        // Power 5 wire beside the drive at z 3 gives that row a redstone input; the other rows
        // have none.
        p.set(at(1, 4), Blocks.REDSTONE_WIRE.defaultBlockState().setValue(RedStoneWireBlock.POWER, 5))
        val shaft = p.drive(6, 256f)
        p.tick(5)
        // After five ticks at 256 rpm, this row drops below 1 rpm.
        shaft.setSpeed(0.9f)
        p.tick(3)
        // Finds each row's stone x after eight ticks: z 0 at 6, while the reversed, powered z 3
        // row and the slowed z 6 row are both at 4.
        assertEquals(listOf(6, 4, 4), listOf(0, 3, 6).map { z -> (2..7).first { p.blockAt(it, z) == Blocks.STONE } })
        p.tick(10)
        // Ten ticks later, the two running rows are back at 2, their start, while the slowed row
        // has not moved.
        assertEquals(listOf(2, 2, 4), listOf(0, 3, 6).map { z -> (2..7).first { p.blockAt(it, z) == Blocks.STONE } })
        assertFalse(p.level.getBlockState(at(1, 6)).getValue(com.pellano.block.RotaryLinearDriveBlock.ACTIVE))
    }

    @Test
    fun `machines keep their state over a reload and an unknown valve mode loads as overflow`() {
        val p = Play()
        val valve = p.machine<PressureValveBlockEntity>(MachineKind.PRESSURE_VALVE, 1)
        p.use(at(1))
        // Button 12 then button 0 give threshold 12 and dump-all, which the reload must keep.
        p.player.containerMenu.clickMenuButton(p.player, 12)
        p.player.containerMenu.clickMenuButton(p.player, 0)
        val copy = p.reload(valve)
        assertEquals(12 to ValveMode.DUMP_ALL, copy.threshold to copy.valveMode)
        // A mode number of 7 has no ValveMode, so it loads as OVERFLOW.
        assertEquals(ValveMode.OVERFLOW, p.reload(valve) { putInt("Mode", 7) }.valveMode)
        // A saved threshold of 900 loads as 256.
        assertEquals(256, p.reload(valve) { putInt("ThresholdSps", 900) }.threshold)
        // This turbine has no front pipe, so the 44 behind it keeps it driven for the capacity
        // check.
        val turbine = p.machine<SteamTurbineBlockEntity>(MachineKind.STEAM_TURBINE, 1, z = 3)
        p.pipe(0, z = 3, steam = 44.0)
        val piston = p.pistonRow(6, 44.0)
        p.tick(40)
        assertEquals(turbine.calculateAddedStressCapacity(), p.reload(turbine).calculateAddedStressCapacity())
        assertTrue(turbine.calculateAddedStressCapacity() > 0f)
        val reloaded = p.reload(piston)
        assertEquals(piston.pressure, reloaded.pressure)
        // Reads the second line of the goggle tooltip, which holds the extension.
        fun extension(it: SteamPistonBlockEntity) = mutableListOf<Component>().also { tip -> it.addToGoggleTooltip(tip, false) }[1].string
        assertEquals("Extension: 3", extension(reloaded))
        // steam pushed into a turbine whose front holds more, inside its save window, is saved
        // once the window ends
        p.pipe(2, z = 9, steam = 40.0)
        val held = p.machine<SteamTurbineBlockEntity>(MachineKind.STEAM_TURBINE, 1, z = 9).steamNodeForSide(Direction.WEST)!!
        held.receiveSteam(5.0)
        p.tick()
        p.level.changedBlockEntities.clear() // the world saves
        held.receiveSteam(5.0)
        p.tick(100)
        assertTrue(at(1, 9) in p.level.changedBlockEntities)
    }
}
