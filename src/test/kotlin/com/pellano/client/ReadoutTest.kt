package com.pellano.client

import com.pellano.block.FluidPipeKind
import com.pellano.block.MachineKind
import com.pellano.blockentity.GyroStabilizerBlockEntity
import com.pellano.blockentity.LogicLevelEmitterBlockEntity
import com.pellano.blockentity.LogicWireBlockEntity
import com.pellano.blockentity.MemoryCellBlockEntity
import com.pellano.blockentity.PressureValveBlockEntity
import com.pellano.blockentity.SteamPipeBlockEntity
import com.pellano.blockentity.ThresholdConverterBlockEntity
import com.pellano.registry.AeroRegistries
import com.pellano.steam.SteamMaterial
import com.pellano.steam.ValveMode
import com.simibubi.create.api.equipment.goggles.IHaveGoggleInformation
import net.minecraft.client.gui.components.Button
import net.minecraft.core.BlockPos
import net.minecraft.core.Direction
import net.minecraft.network.chat.Component
import net.minecraft.world.item.Item
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.TooltipFlag
import net.minecraft.world.level.ItemLike
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class ReadoutTest {
    private val c = Client()
    private val p = c.play
    private val steamPipe = AeroRegistries.STEAM_PIPES.getValue(SteamMaterial.IRON to false)

    private fun goggles(pos: BlockPos): List<String> {
        val lines = mutableListOf<Component>()
        assertEquals(true, (p.level.getBlockEntity(pos) as IHaveGoggleInformation).addToGoggleTooltip(lines, false))
        return lines.map { it.string }
    }

    @Test
    fun `goggles list each block's readings in the lang file's words`() {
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
        val at = blocks.indices.map { BlockPos(it * 4, 64, 0) }
        blocks.forEachIndexed { i, (block, _) -> p.place(block, at[i]) }
        p.entity<SteamPipeBlockEntity>(at[0]).receiveSteam(32.0)
        c.emitter(at.last().relative(Direction.EAST), 100)
        p.tick(6)
        blocks.forEachIndexed { i, (block, lines) -> assertEquals(lines, goggles(at[i]), "$block") }
    }

    @Test
    fun `steam pipe item tooltip gives its two lines`() {
        assertEquals(
            listOf("Carries steam between machines", "Bursts above its material's pressure; use a wrench, a copper sheet or a stronger ingot on it"),
            ItemStack(steamPipe.get()).getTooltipLines(Item.TooltipContext.EMPTY, p.player, TooltipFlag.NORMAL).map { it.string },
        )
    }

    @Test
    fun `what the screens set survives a reload, and unknown saved values fall back`() {
        val valve = p.place(MachineKind.PRESSURE_VALVE, BlockPos(0, 64, 0))
        val gyro = p.place(AeroRegistries.GYRO_STABILIZER, BlockPos(4, 64, 0))
        val wire = p.place(MachineKind.LOGIC_WIRE, BlockPos(8, 64, 0))
        val converter = p.place(MachineKind.THRESHOLD_CONVERTER, BlockPos(12, 64, 0))
        val memory = p.place(MachineKind.MEMORY_CELL, BlockPos(16, 64, 0))
        val emitter = c.emitter(BlockPos(20, 64, 0), 37)
        c.open(valve)
        c.click(VALVE, 99)
        c.click(VALVE.left + 60, VALVE.top + 140)
        c.open(gyro)
        c.screen.children().map { it as Button }.first { it.message.string == "West" }.onPress()
        c.open(wire)
        c.click(WIRE, 11)
        c.open(converter)
        c.click(CONVERTER, 72)
        c.open(memory)
        c.click(MEMORY, 55)

        p.reload(p.entity<PressureValveBlockEntity>(valve)).let { assertEquals(100 to ValveMode.DUMP_ALL, it.threshold to it.valveMode) }
        assertEquals(Direction.WEST, p.reload(p.entity<GyroStabilizerBlockEntity>(gyro)).visualTargetDirection)
        assertEquals(12, p.reload(p.entity<LogicWireBlockEntity>(wire)).limit)
        assertEquals(73, p.reload(p.entity<ThresholdConverterBlockEntity>(converter)).getThreshold())
        assertEquals(55, p.reload(p.entity<MemoryCellBlockEntity>(memory)).getStored())
        assertEquals(37, p.reload(p.entity<LogicLevelEmitterBlockEntity>(emitter)).getLevelValue())

        assertEquals(ValveMode.OVERFLOW, p.reload(p.entity<PressureValveBlockEntity>(valve)) { putInt("Mode", 5) }.valveMode)
        assertEquals(Direction.UP, p.reload(p.entity<GyroStabilizerBlockEntity>(gyro)) { putInt("TargetDirection", 9) }.visualTargetDirection)
        assertEquals(256, p.reload(p.entity<PressureValveBlockEntity>(valve)) { putInt("ThresholdSps", 900) }.threshold)
        assertEquals(128, p.reload(p.entity<MemoryCellBlockEntity>(memory)) { putInt("Stored", 500) }.getStored())
    }
}
