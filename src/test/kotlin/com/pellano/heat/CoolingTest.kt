/*
 * Checks how cooling blocks move water and turn steam into water in a server-side Play level, seen
 * through the NeoForge fluid capability and the entities' saved data. Each test builds its own
 * structures at its own z so they stay apart, ticks the level, and then compares water amounts,
 * saved pressures or shown readings. The tank, water and fill extensions all reach a block's fluid
 * handler from its up side. The tests cover levelling along a pipe line, condensation per unit of
 * steam, cooling towers of different lengths, the cooling pipe machine, the capability's rules on
 * fluids, and the temperature an empty block takes from its first steam.
 */
package com.pellano.heat

import com.pellano.block.FluidPipeKind
import com.pellano.block.MachineBlock
import com.pellano.block.MachineKind
import com.pellano.blockentity.CoolingExhaustValveBlockEntity
import com.pellano.blockentity.CoolingPipeBlockEntity
import com.pellano.registry.AeroRegistries
import com.pellano.steam.SteamNetwork
import net.minecraft.core.BlockPos
import net.minecraft.core.Direction
import net.minecraft.world.level.block.Blocks
import net.minecraft.world.level.block.entity.BlockEntity
import net.minecraft.world.level.material.Fluids
import net.neoforged.neoforge.capabilities.Capabilities
import net.neoforged.neoforge.fluids.FluidStack
import net.neoforged.neoforge.fluids.capability.IFluidHandler.FluidAction
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class CoolingTest {
    private fun pipe(kind: FluidPipeKind) = AeroRegistries.FLUID_PIPES.getValue(kind)
    /**
     * The !! fails the test at once if the block has no fluid handler on its up side.
     */
    private fun com.pellano.Play.tank(pos: BlockPos) = level.getCapability(Capabilities.FluidHandler.BLOCK, pos, Direction.UP)!!
    private fun com.pellano.Play.water(pos: BlockPos) = tank(pos).getFluidInTank(0).amount
    private fun com.pellano.Play.fill(pos: BlockPos, mb: Int) = tank(pos).fill(FluidStack(Fluids.WATER, mb), FluidAction.EXECUTE)
    /**
     * Whatever steam pipe was registered first.
     */
    private val steamPipe get() = AeroRegistries.STEAM_PIPES.values.first()

    @Test
    fun `water levels out along a line of fluid pipes to its far end, 2000 mB in a basic pipe and 1000 in the others`() {
        val p = play()
        val line = (0..3).map { p.place(pipe(FluidPipeKind.BASIC), BlockPos(it, 64, 0)) }
        // A basic pipe accepts 2000 of the 3000 mB offered.
        assertEquals(2000, p.fill(line[0], 3000))
        p.tick(100)
        // After 100 ticks the total is still 2000: water is moved, never made or lost.
        assertEquals(2000, line.sumOf { p.water(it) })
        // 2000 over four pipes is 500 each, allowed to differ by up to 10 mB.
        assertTrue(line.all { p.water(it) in 490..510 }, line.map { p.water(it) }.toString())
        // A cooling output pipe takes only 1000 of 3000 mB.
        assertEquals(1000, p.fill(p.place(pipe(FluidPipeKind.COOLING_OUTPUT), BlockPos(0, 64, 4)), 3000))
    }

    @Test
    fun `cooling input pipes condense steam into water for a cooling output pipe`() {
        val p = play()
        val input = p.place(pipe(FluidPipeKind.COOLING_INPUT), BlockPos(2, 64, 200))
        val output = p.place(pipe(FluidPipeKind.COOLING_OUTPUT), input.east())
        val scant = p.place(pipe(FluidPipeKind.COOLING_CORE), BlockPos(2, 64, 210))
        // The scant core pipe gets 19 mB, one below the 20 mB a condensation needs.
        p.fill(input, 100); p.fill(scant, 19)
        // The boiler sits two blocks west, with a steam pipe between it and the input.
        p.place(steamPipe, p.boiler(input.west(2)).east())
        p.place(steamPipe, p.boiler(scant.west(2)).east())
        var condensed = 0
        repeat(12) {
            // Steam and water are read before the tick so the change across it can be checked.
            val steam = p.saved(input).getDouble("Pressure")
            val water = p.water(input) + p.water(output)
            p.tick()
            // 20 mB of coolant spent, 50 mB of water made for each unit of steam.
            if (steam > 0) assertEquals(water - 20 + (steam * 1000 / 20).toInt(), p.water(input) + p.water(output)).also { condensed++ }
        }
        // At least two ticks must have had steam to condense.
        assertTrue(condensed >= 2)
        assertTrue(p.water(input) + p.water(output) > 100)
        // Under 20 mB of water nothing condenses and the steam stays.
        assertEquals(19, p.water(scant))
        assertTrue(p.saved(scant).getDouble("Pressure") > 1.0)
    }

    @Test
    fun `cooling tower condenses more on a longer wet route and hands out water and steam`() {
        val p = play()
        // Builds a tower: intake valve fed by a boiler two blocks west, length core pipes going
        // north, each filled with 1000 mB when wet, then an exhaust valve. It returns the basic
        // pipe north of the exhaust, which gets the water, and the steam pipe east of it, which
        // gets the steam left.
        fun tower(z: Int, length: Int, wet: Boolean): Pair<BlockPos, BlockPos> {
            val valve = p.place(MachineKind.COOLING_INTAKE_VALVE, BlockPos(0, 64, z))
            p.place(steamPipe, p.boiler(valve.west(2)).east())
            var at = valve
            repeat(length) { at = p.place(pipe(FluidPipeKind.COOLING_CORE), at.north()); if (wet) p.fill(at, 1000) }
            val exhaust = p.place(MachineKind.COOLING_EXHAUST_VALVE, at.north())
            val out = p.place(pipe(FluidPipeKind.BASIC), exhaust.north())
            return out to p.place(steamPipe, exhaust.east())
        }
        // The towers sit at z 300, 320 and 340 so they do not touch.
        val short = tower(300, 2, true); val long = tower(320, 8, true); val dry = tower(340, 4, false)
        p.tick(40)
        // The longer wet route gives more water, and the short one still gives some.
        assertTrue(p.water(long.first) > p.water(short.first) && p.water(short.first) > 0)
        // Each tower's leftover steam is the Pressure value p.shown gives for its steam pipe.
        val steamLeft = { t: Pair<BlockPos, BlockPos> -> p.shown(t.second, "Pressure:") }
        assertTrue(steamLeft(short) > steamLeft(long) && steamLeft(long) > 0)
        // A dry route makes no water and lets no steam out.
        assertEquals(0, p.water(dry.first))
        assertEquals(0.0, steamLeft(dry))
        // With its exhaust broken, the intake keeps the steam it gets.
        val (out, _) = tower(360, 2, true)
        // Reads the saved Steam of the fourth tower's intake valve at z 360.
        val steam = { p.saved(BlockPos(0, 64, 360)).getDouble("Steam") }
        p.tick(10)
        val held = steam()
        // The block south of the water pipe is the exhaust valve, removed here.
        p.level.removeBlock(out.south(), false)
        p.tick(3)
        // With no exhaust the intake holds more steam than before.
        assertTrue(steam() > held)
    }

    @Test
    fun `cooling pipe machine condenses the steam it is given beside water`() {
        val p = play()
        // Boiler, steam pipe and cooling pipe machine in a line going east.
        val machine = p.place(MachineKind.COOLING_PIPE, p.place(steamPipe, p.boiler(BlockPos(0, 64, 400)).east()).east())
        // Only this machine gets a water source beside it; the one at z 410 stays dry.
        p.set(machine.north(), Blocks.WATER.defaultBlockState())
        val dry = p.place(MachineKind.COOLING_PIPE, p.place(steamPipe, p.boiler(BlockPos(0, 64, 410)).east()).east())
        p.tick(20)
        // The block state's ACTIVE flag must be set while it condenses.
        assertTrue(p.level.getBlockState(machine).getValue(MachineBlock.ACTIVE))
        assertTrue(p.saved(machine).getInt("WaterMb") > 1000)
        assertEquals(0, p.saved(dry).getInt("WaterMb"))
        // The dry machine makes no water and its steam stays above 1.0.
        assertTrue(p.saved(dry).getDouble("Pressure") > 1.0)
        // Reloading the saved entity must give back a cooling pipe entity.
        assertTrue(p.reload(p.entity<BlockEntity>(machine)) is CoolingPipeBlockEntity)
        // Beside a cooling tower's exhaust it takes the steam left over, while the exhaust hands its
        // water back to the route (the exhaust asks every neighbour for a fluid handler).
        val valve = p.place(MachineKind.COOLING_INTAKE_VALVE, BlockPos(0, 64, 420))
        p.place(steamPipe, p.boiler(valve.west(2)).east())
        val route = p.place(pipe(FluidPipeKind.COOLING_CORE), valve.north()).also { p.fill(it, 1000) }
        val exhaust = p.place(MachineKind.COOLING_EXHAUST_VALVE, route.north())
        val condenser = p.place(MachineKind.COOLING_PIPE, exhaust.east())
        p.set(condenser.east(), Blocks.WATER.defaultBlockState())
        p.tick(40)
        // The exhaust keeps no water; the condenser beside it gets some.
        assertEquals(0, p.water(exhaust))
        assertTrue(p.saved(condenser).getInt("WaterMb") > 0)
    }

    @Test
    fun `fluid pipes and the exhaust valve take and give water through the fluid capability`() {
        val p = play()
        val lava = FluidStack(Fluids.LAVA, 100)
        for (pos in listOf(p.place(pipe(FluidPipeKind.BASIC), BlockPos(0, 64, 500)), p.place(MachineKind.COOLING_EXHAUST_VALVE, BlockPos(4, 64, 500)))) {
            val tank = p.tank(pos)
            // Lava is refused outright.
            assertEquals(0, tank.fill(lava, FluidAction.EXECUTE))
            assertEquals(500, tank.fill(FluidStack(Fluids.WATER, 500), FluidAction.SIMULATE))
            // A simulated fill reports 500 but stores nothing.
            assertEquals(0, p.water(pos))
            assertEquals(500, tank.fill(FluidStack(Fluids.WATER, 500), FluidAction.EXECUTE))
            assertTrue(tank.drain(lava, FluidAction.EXECUTE).isEmpty)
            val drained = tank.drain(FluidStack(Fluids.WATER, 200), FluidAction.EXECUTE)
            assertEquals(Fluids.WATER, drained.fluid)
            assertEquals(200, drained.amount)
            // Draining by amount returns only the 300 mB left.
            assertEquals(300, tank.drain(1000, FluidAction.EXECUTE).amount)
            assertEquals(0, p.water(pos))
        }
        // The cooling pipe machine shares the fluid pipes' entity type but holds no fluid.
        assertNull(p.level.getCapability(Capabilities.FluidHandler.BLOCK, p.place(MachineKind.COOLING_PIPE, BlockPos(8, 64, 500)), Direction.UP))
    }

    @Test
    fun `an empty valve, cooling pipe or heat port takes the temperature of the first steam it gets`() {
        val p = play()
        val exhaust = p.place(MachineKind.COOLING_EXHAUST_VALVE, BlockPos(0, 64, 600))
        // The exhaust starts empty, and the third argument, 150, must become its saved base
        // temperature.
        p.entity<CoolingExhaustValveBlockEntity>(exhaust).receiveFromCooling(0.0, 8.0, 150.0)
        assertEquals(150.0, p.saved(exhaust).getDouble("SteamBaseTempC"), 1e-9)
        // Steam comes in as the network hands it over: received first, then its temperature told.
        val intake = p.place(MachineKind.COOLING_INTAKE_VALVE, BlockPos(4, 64, 600))
        val input = p.place(pipe(FluidPipeKind.COOLING_INPUT), BlockPos(8, 64, 600))
        val port = p.place(MachineKind.HEAT_OUTPUT_PORT, BlockPos(12, 64, 600))
        for ((pos, key) in listOf(intake to "BaseTempC", input to "BaseTempC", port to "SteamBaseTemperature")) {
            // Looks up the steam node one step east of the west neighbour, the block under test,
            // and fails if there is none.
            val node = SteamNetwork.neighboringNode(p.level, pos.west(), Direction.EAST)!!
            // The amount receiveSteam reports is passed with the temperature, received first and
            // told second.
            node.notifyIncomingTemperature(node.receiveSteam(8.0), 150.0)
            assertEquals(150.0, p.saved(pos).getDouble(key), 1e-9, key)
        }
    }
}
