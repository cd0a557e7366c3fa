/*
 * Checks the text the mod's blocks show to a player: goggle readouts, an item tooltip, and a
 * client copy rebuilt from the server's update tag. Each test builds blocks in a client-side Play
 * level through Client, ticks the level so readings settle, and compares lines as plain strings.
 * The goggles helper requires addToGoggleTooltip to report that it added lines, so an empty
 * readout fails there and not as a list mismatch. The first test puts one of each block four
 * blocks apart, feeds steam to the first pipe and drives the logic wire from an emitter, then
 * checks every block's lines in order.
 */
package com.pellano.client

import com.pellano.block.FluidPipeKind
import com.pellano.block.MachineKind
import com.pellano.blockentity.SteamPipeBlockEntity
import com.pellano.heat.boiler
import com.pellano.heat.burner
import com.pellano.heat.east
import com.pellano.heat.lines
import com.pellano.heat.north
import com.pellano.heat.west
import com.pellano.registry.AeroRegistries
import com.pellano.steam.SteamMaterial
import com.simibubi.create.api.equipment.goggles.IHaveGoggleInformation
import com.simibubi.create.content.processing.burner.BlazeBurnerBlock.HeatLevel
import net.minecraft.core.BlockPos
import net.minecraft.core.Direction
import net.minecraft.network.chat.Component
import net.minecraft.world.item.Item
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.TooltipFlag
import net.minecraft.world.level.ItemLike
import net.minecraft.world.level.block.entity.BlockEntity
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Test

class ReadoutTest {
    /**
     * A fresh Client, and so a fresh level, for each test instance; JUnit makes one instance per
     * test by default.
     */
    private val c = Client()
    private val p = c.play
    /**
     * The steam pipe registered under the key (IRON, false), shared by all three tests.
     */
    private val steamPipe = AeroRegistries.STEAM_PIPES.getValue(SteamMaterial.IRON to false)

    private fun goggles(pos: BlockPos): List<String> {
        val lines = mutableListOf<Component>()
        assertEquals(true, (p.level.getBlockEntity(pos) as IHaveGoggleInformation).addToGoggleTooltip(lines, false))
        return lines.map { it.string }
    }

    @Test
    fun `goggles list each block's readings in the lang file's words`() {
        // The order sets each block's position as well as the expected lines: the steam pipe must
        // stay first and the logic wire last for the steam and emitter set-up below.
        val blocks: List<Pair<ItemLike, List<String>>> = listOf(
            steamPipe.get() to listOf("Pressure: 32.00", "Steam temperature: 114.3 °C", "Flow limit: 160", "Airflow: 0.00 B/s"),
            AeroRegistries.HEAT_PIPE.get() to listOf("Material: copper", "Heat: 0.00 / 1000", "Heat loss: 15.000 per second"),
            AeroRegistries.FLUID_PIPES.getValue(FluidPipeKind.BASIC).get() to listOf("Water: 0 / 2000 mB"),
            AeroRegistries.FLUID_PIPES.getValue(FluidPipeKind.COOLING_INPUT).get() to
                listOf("Water: 0 / 1000 mB", "Steam: 0.00", "Steam temperature: 99.8 °C"),
            AeroRegistries.HEAT_OUTPUT_PORT.get() to listOf("Heat: 0.0", "Steam: 0.00", "Steam temperature: 99.8 °C", "Mode: Steam to heat"),
            AeroRegistries.SOLAR_HEATER.get() to listOf("Heat flow: 2.0", "Joined heaters: 1"),
            AeroRegistries.MACHINES.getValue(MachineKind.STEAM_PUMP).get() to listOf("Airflow: 0.00 B/s"),
            AeroRegistries.MACHINES.getValue(MachineKind.STEAM_TURBINE).get() to listOf("Airflow: 0.00 B/s", "Speed: 0.0 rpm", "Stress capacity: 0.0"),
            AeroRegistries.MACHINES.getValue(MachineKind.STEAM_PISTON).get() to listOf("Pressure: 0.00 / 64", "Extension: 0", "Steam temperature: 99.8 °C"),
            AeroRegistries.MACHINES.getValue(MachineKind.HEAT_INPUT_PORT).get() to listOf("Heat: 0.0"),
            AeroRegistries.HEAT_SINK.get() to listOf("Heat: 0.0", "Temperature: 0.0", "Capacity: 4096"),
            AeroRegistries.MACHINES.getValue(MachineKind.ELECTRIC_HEATER).get() to listOf("Heat: 0.0", "Energy used: 0 FE"),
            AeroRegistries.LOGIC_WIRE.get() to listOf("Input: 100", "Output: 100", "Limit: 128"),
        )
        // Blocks go along x at 0, 4, 8 and so on, so the thirteenth, the logic wire, stands at x =
        // 48.
        val at = blocks.indices.map { BlockPos(it * 4, 64, 0) }
        blocks.forEachIndexed { i, (block, _) -> p.place(block, at[i]) }
        // The first block is the steam pipe; 32 units of steam are what its "Pressure: 32.00" line
        // expects.
        p.entity<SteamPipeBlockEntity>(at[0]).receiveSteam(32.0)
        // The emitter goes one block east of the logic wire at level 100, which the wire reports
        // as input and output 100 under its limit of 128.
        c.emitter(at.last().relative(Direction.EAST), 100)
        p.tick(6)
        // The block is the failure message, so a mismatch names the block whose readout differs.
        blocks.forEachIndexed { i, (block, lines) -> assertEquals(lines, goggles(at[i]), "$block") }
    }

    @Test
    fun `steam pipe item tooltip gives its two lines`() {
        // The tooltip is read with an empty context and the normal flag, and both lines must match
        // in order.
        assertEquals(
            listOf("Carries steam between machines", "Bursts above its material's pressure; use a wrench, a copper sheet or a stronger ingot on it"),
            ItemStack(steamPipe.get()).getTooltipLines(Item.TooltipContext.EMPTY, p.player, TooltipFlag.NORMAL).map { it.string },
        )
    }

    @Test
    fun `a client's copy loaded from the update tag shows what the server's goggles show`() {
        // An iron pipe's half capacity, 64, is also the piston's limit on a client, which has no server level.
        val piston = p.place(MachineKind.STEAM_PISTON, p.place(steamPipe, BlockPos(0, 64, 0)).east())
        // The block west of the piston is the pipe it was placed beside; 20 units of steam give
        // the piston something to read.
        p.entity<SteamPipeBlockEntity>(piston.west()).receiveSteam(20.0)
        val port = p.place(MachineKind.HEAT_INPUT_PORT, BlockPos(0, 64, 4))
        // A seething burner below the heat input port gives the port heat to show.
        p.burner(port.below(), HeatLevel.SEETHING)
        val sink = p.place(MachineKind.HEAT_SINK, port.east())
        // Read from the inside out: a boiler at (0, 64, 8), a pipe east of it, a turbine east of
        // the pipe, and the electric heater north of the turbine.
        val heater = p.place(MachineKind.ELECTRIC_HEATER, p.place(MachineKind.STEAM_TURBINE, p.place(steamPipe, p.boiler(BlockPos(0, 64, 8)).east()).east()).north())
        // The wire sits east of an emitter set to 90.
        val wire = p.place(MachineKind.LOGIC_WIRE, c.emitter(BlockPos(0, 64, 12), 90).east())
        // Twenty ticks so each block holds values that differ from a newly made entity's.
        p.tick(20)
        for (pos in listOf(piston, port, sink, heater, wire)) {
            val server = p.entity<BlockEntity>(pos)
            // A new entity from the same type and state holds only defaults, so its lines must
            // differ first; otherwise matching after the load would prove nothing.
            val client = server.type.create(pos, server.blockState)!!
            assertNotEquals(lines(client), lines(server))
            // Loading the server's update tag must carry every value the readout uses, which the
            // next line checks.
            client.loadWithComponents(server.getUpdateTag(p.level.registryAccess()), p.level.registryAccess())
            assertEquals(lines(server), lines(client))
            // The server entity must also produce an update packet.
            assertNotNull(server.updatePacket)
        }
    }
}
