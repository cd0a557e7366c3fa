/*
 * Exercises the heat network in a simulated level. The helpers place Create boilers, blaze burners
 * and fans, read numbers off the goggle tooltip, and rebuild block entities from saved tags. Each
 * test then builds a small rig and ticks it. Most assertions parse the goggle line that starts
 * with a label, so they depend on the exact text of those lines. Rigs are built through play()
 * rather than a bare Play, so machines that wait on level time act on their first tick. loaded and
 * client rebuild an entity from a tag, so tests can compare live state with what a reload or a
 * client would see.
 */
package com.pellano.heat

import com.pellano.Play
import com.pellano.block.FluidPipeKind
import com.pellano.block.HeatPipeMaterial
import com.pellano.block.MachineKind
import com.pellano.blockentity.HeatPipeBlockEntity
import com.pellano.blockentity.HeatSinkBlockEntity
import com.pellano.registry.AeroRegistries
import com.simibubi.create.AllBlocks
import com.simibubi.create.api.boiler.BoilerHeater
import com.simibubi.create.api.equipment.goggles.IHaveGoggleInformation
import com.simibubi.create.content.fluids.tank.FluidTankBlockEntity
import com.simibubi.create.content.kinetics.base.KineticBlockEntity
import com.simibubi.create.content.processing.burner.BlazeBurnerBlock
import com.simibubi.create.content.processing.burner.BlazeBurnerBlock.HeatLevel
import net.minecraft.core.BlockPos
import net.minecraft.core.Direction
import net.minecraft.nbt.CompoundTag
import net.minecraft.network.chat.Component
import net.minecraft.world.level.block.Blocks
import net.minecraft.world.level.block.DirectionalBlock
import net.minecraft.world.level.block.entity.BlockEntity
import net.minecraft.world.level.material.Fluids
import net.neoforged.neoforge.capabilities.Capabilities
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent
import net.neoforged.neoforge.energy.EnergyStorage
import net.neoforged.neoforge.fluids.FluidStack
import net.neoforged.neoforge.fluids.capability.IFluidHandler
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/**
 * n defaults to 1, so east() is the adjacent block and east(2) the one beyond it.
 */
internal fun BlockPos.east(n: Int = 1): BlockPos = relative(Direction.EAST, n)
internal fun BlockPos.west(n: Int = 1): BlockPos = relative(Direction.WEST, n)
internal fun BlockPos.north(n: Int = 1): BlockPos = relative(Direction.NORTH, n)
internal fun BlockPos.south(n: Int = 1): BlockPos = relative(Direction.SOUTH, n)

/**
 * A fresh level already 20 ticks old, as a world is: machines that work every few ticks (or rescan
 * every 20) then work on their first tick instead of waiting for the level's time to catch up.
 */
internal fun play(): Play = Play().also { it.tick(20) }

/** What the goggles show on the block at pos, one line each. */
internal fun Play.goggles(pos: BlockPos): List<String> = lines(level.getBlockEntity(pos)!!)

/**
 * Collects every component the entity adds to its goggle tooltip and flattens each one to its
 * plain string. The cast throws if the entity has no goggle information, and false is the
 * not-sneaking flag.
 */
internal fun lines(be: BlockEntity): List<String> =
    mutableListOf<Component>().also { (be as IHaveGoggleInformation).addToGoggleTooltip(it, false) }.map { it.string }

/** The number the goggles show after [label], e.g. 23.25 from "Heat: 23.25 / 1000". */
internal fun Play.shown(pos: BlockPos, label: String = "Heat:"): Double = shown(goggles(pos), label)

/**
 * Takes the first line that starts with label, strips the label and parses the first
 * space-separated token, so "Heat: 23.25 / 1000" gives 23.25. A missing label throws
 * NoSuchElementException, and a non-numeric token throws NumberFormatException.
 */
internal fun shown(lines: List<String>, label: String = "Heat:"): Double =
    lines.first { it.startsWith(label) }.removePrefix(label).trim().split(" ")[0].toDouble()

/**
 * The heat level is set straight in the block state, so a test can pick any level for the burner.
 */
internal fun Play.burner(pos: BlockPos, heat: HeatLevel) =
    set(pos, AllBlocks.BLAZE_BURNER.defaultBlockState().setValue(BlazeBurnerBlock.HEAT_LEVEL, heat))

/** A Create boiler: a tank full of water over a seething blaze burner. */
internal fun Play.boiler(pos: BlockPos): BlockPos {
    // The burner goes directly under the tank position, where the boiler looks for its heat.
    burner(pos.below(), HeatLevel.SEETHING)
    set(pos, AllBlocks.FLUID_TANK.defaultBlockState())
    // EXECUTE really adds the 8000 mB of water rather than only simulating the fill.
    entity<FluidTankBlockEntity>(pos).fill(FluidStack(Fluids.WATER, 8000), IFluidHandler.FluidAction.EXECUTE)
    // Returns the tank position so callers can chain a port or pipe onto its side, as in
    // boiler(...).east().
    return pos
}

/**
 * Speed is forced on the fan's entity with no shaft or source behind it; speed 0 gives a standing
 * fan.
 */
internal fun Play.fan(pos: BlockPos, facing: Direction, speed: Float) {
    set(pos, AllBlocks.ENCASED_FAN.defaultBlockState().setValue(DirectionalBlock.FACING, facing))
    entity<KineticBlockEntity>(pos).setSpeed(speed)
}

/** What a client's copy of the block at pos shows, loaded from the last update the server sent. */
internal fun Play.client(pos: BlockPos): List<String> = lines(loaded(pos, level.clientUpdates.getValue(pos)))

/**
 * Serialises the entity without its id and position metadata; tests read raw fields such as
 * BaseTempC from it.
 */
internal fun Play.saved(pos: BlockPos): CompoundTag = entity<BlockEntity>(pos).saveWithoutMetadata(level.registryAccess())

/** A fresh entity of the block at pos loaded from [tag]. */
internal fun <T : BlockEntity> Play.loaded(pos: BlockPos, tag: CompoundTag): T {
    // The live entity is read only for its type and block state; the result is a new instance
    // created from that type.
    val be: BlockEntity = entity(pos)
    // The cast to T is unchecked, so a wrong T fails only where the caller first uses the result.
    @Suppress("UNCHECKED_CAST")
    return (be.type.create(pos, be.blockState) as T).also { it.loadWithComponents(tag, level.registryAccess()) }
}

/**
 * Each rig sits at its own coordinates, often several blocks apart in z, so machines from one rig
 * never touch another.
 */
class HeatTest {
    private val pipe = AeroRegistries.HEAT_PIPE

    @Test
    fun `heat pipes pass heat to colder pipes and lose a little every tick`() {
        val p = play()
        val port = p.place(MachineKind.HEAT_INPUT_PORT, BlockPos(0, 64, 0))
        p.set(port.below(), Blocks.CAMPFIRE.defaultBlockState())
        val a = p.place(pipe, port.east())
        val b = p.place(pipe, a.east())
        // One tick: the campfire under the port gives 28, which the port hands on to a.
        p.tick()
        // a: 28 in from the port, 0.75 lost, 4 passed on (half the budget of 8; the port refuses its half).
        assertEquals(23.25, p.shown(a), 1e-9)
        // b gets the 4 from a and loses the same 0.75, so 4 - 0.75 = 3.25.
        assertEquals(3.25, p.shown(b), 1e-9)
        p.tick(30)
        // Thirty ticks later heat still runs downhill, a stays hotter than b, and b keeps gaining
        // above its first-tick value.
        assertTrue(p.shown(a) > p.shown(b) && p.shown(b) > 3.25)
    }

    @Test
    fun `an overheated pipe bursts and takes every overheated pipe joined to it`() {
        val p = play()
        val p1 = BlockPos(0, 64, 0)
        for (port in listOf(p1, p1.south())) {
            p.place(MachineKind.HEAT_INPUT_PORT, port)
            p.burner(port.below(), HeatLevel.SEETHING)
        }
        val a = p.place(pipe, p1.east())
        val b = p.place(pipe, p1.south().east())
        val c = p.place(pipe, a.east())
        var ticks = 0
        // Ticks until the first explosion, or 100 ticks at most, so the checks below see the tick
        // of the burst.
        while (p.level.explosions.isEmpty() && ticks++ < 100) p.tick()
        // a and b, both fed by seething ports and touching each other, burst together as two
        // explosions of one small radius.
        assertEquals(2, p.level.explosions.size)
        assertTrue(p.level.explosions.all { it.radius == 0.35f })
        assertTrue(p.level.getBlockState(a).isAir && p.level.getBlockState(b).isAir)
        // c, further down the line and not yet overheated, survives with a positive heat under
        // 800.
        assertEquals(pipe.get(), p.level.getBlockState(c).block)
        assertTrue(p.shown(c) in 1.0..800.0)
    }

    @Test
    fun `heat input port takes the hottest source around it and pushes it into its neighbours`() {
        val p = play()
        val port = p.place(MachineKind.HEAT_INPUT_PORT, BlockPos(0, 64, 0))
        p.set(port.below(), Blocks.MAGMA_BLOCK.defaultBlockState())
        p.set(port.north(), Blocks.LAVA.defaultBlockState())
        val a = p.place(pipe, port.east())
        // The lava beside the port outranks the magma under it, giving 64.
        p.tick()
        // With a pipe beside it the port pushes everything on and keeps nothing, so it shows 0 and
        // a gets 64 less its 0.75 loss.
        assertEquals(0.0, p.shown(port))
        assertEquals(64 - 0.75, p.shown(a), 1e-9)
    }

    @Test
    fun `heat input port reads each kind of source`() {
        val p = play()
        var x = 0
        // Each call places a fresh port five blocks further along x, out of reach of earlier
        // sources. It then runs setup, ticks once and reads the port's heat with nothing beside it
        // to push into.
        fun port(setup: (BlockPos) -> Unit): Double {
            val pos = p.place(MachineKind.HEAT_INPUT_PORT, BlockPos(x, 64, 0)).also { x += 5 }
            setup(pos)
            p.tick()
            return p.shown(pos)
        }
        assertEquals(28.0, port { p.set(it.below(), Blocks.CAMPFIRE.defaultBlockState()) })
        // The two sources do not add up: the port takes only the hottest one around it.
        assertEquals(48.0, port { p.set(it.above(), Blocks.MAGMA_BLOCK.defaultBlockState()); p.set(it.north(), Blocks.SOUL_CAMPFIRE.defaultBlockState()) })
        // Lava one block down on a diagonal still counts, so the port looks beyond its six faces.
        assertEquals(64.0, port { p.set(it.west().below(), Blocks.LAVA.defaultBlockState()) })
        assertEquals(64.0, port { p.set(it.south(), Blocks.FIRE.defaultBlockState()) })
        val burner = mapOf(HeatLevel.NONE to 24.0, HeatLevel.SMOULDERING to 52.0, HeatLevel.FADING to 52.0, HeatLevel.KINDLED to 96.0, HeatLevel.SEETHING to 128.0)
        // Each burner heat level has its own figure; SMOULDERING and FADING both read 52, and the
        // level's name labels any failing assert.
        burner.forEach { (level, heat) -> assertEquals(heat, port { p.burner(it.below(), level) }, "$level") }
        // A fan blowing into the port passes on 80% of what is behind it; one facing away passes nothing.
        assertEquals(102.4, port { p.fan(it.west(), Direction.EAST, 0f); p.burner(it.west(2), HeatLevel.SEETHING) }, 1e-9)
        // The fan facing away spins at 64 yet passes 0, so facing matters, not speed; the standing
        // fan above passed 128 x 0.8 = 102.4.
        assertEquals(0.0, port { p.fan(it.west(), Direction.WEST, 64f); p.burner(it.west(2), HeatLevel.SEETHING) })
        // Lava two blocks east is out of reach and gives 0.
        assertEquals(0.0, port { p.set(it.east(2), Blocks.LAVA.defaultBlockState()) })
        // Heat is not lost when the source goes: the port keeps the most it has seen.
        val kept = BlockPos(0, 64, 0)
        // Clears the campfire of the first port built in this test, the one at x 0.
        p.set(kept.below(), Blocks.AIR.defaultBlockState())
        p.tick()
        assertEquals(28.0, p.shown(kept))
    }

    @Test
    fun `heat output port toggles between steam to heat and heat to steam on a right-click`() {
        val p = play()
        val port = p.place(MachineKind.HEAT_OUTPUT_PORT, BlockPos(0, 64, 0))
        // A fresh output port starts in steam-to-heat mode; each use flips the mode and reports
        // the new one in a chat message.
        assertTrue(p.goggles(port).contains("Mode: Steam to heat"))
        p.use(port)
        assertEquals("Heat port: heat to steam", p.lastMessage)
        assertTrue(p.goggles(port).contains("Mode: Heat to steam"))
        p.use(port)
        assertEquals("Heat port: steam to heat", p.lastMessage)
    }

    @Test
    fun `heat output port turns a boiler's steam into heat`() {
        val p = play()
        // Two boilers eight blocks apart in z, each with a port on its east side, so the plain and
        // advanced ports draw on separate tanks.
        val port = p.place(MachineKind.HEAT_OUTPUT_PORT, p.boiler(BlockPos(0, 64, 100)).east())
        val advanced = p.place(MachineKind.ADVANCED_HEAT_OUTPUT_PORT, p.boiler(BlockPos(0, 64, 108)).east())
        p.tick()
        // 1.25 steam pulled (half the boiler's 2.5), at the boiler's 140.75 °C into an empty port;
        // the plain port turns 0.4 into 0.4 x 20 x 1.4075 heat, the advanced one all 1.25 at 60%;
        // then 0.05 + 1% lost. The next pass adds to what the plain port holds.
        assertEquals(0.85, p.shown(port, "Steam:"))
        // 0.4 x 20 x 1.4075 = 11.26, which after the 0.05 and 1% losses is about 11.1; the steam
        // left is 1.25 - 0.4 = 0.85.
        assertEquals(11.1, p.shown(port))
        assertEquals(0.0, p.shown(advanced, "Steam:"))
        // 1.25 x 20 x 1.4075 x 0.6 = 21.11, which after the losses is about 20.85, shown as 20.9.
        assertEquals(20.9, p.shown(advanced))
        p.tick(5)
        assertEquals(22.1, p.shown(port))
    }

    @Test
    fun `heat output port in heat to steam mode makes the boiler's steam hotter`() {
        val p = play()
        val port = p.place(MachineKind.HEAT_OUTPUT_PORT, p.boiler(BlockPos(0, 64, 116)).east())
        val input = p.place(MachineKind.HEAT_INPUT_PORT, port.east())
        p.burner(input.below(), HeatLevel.SEETHING)
        val plain = p.place(MachineKind.HEAT_OUTPUT_PORT, p.boiler(BlockPos(0, 64, 124)).east())
        p.use(port)
        // Both ports switch to heat to steam, but only port has an input port feeding it, so plain
        // serves as the baseline.
        p.use(plain)
        p.tick(40)
        // After 40 ticks the fed boiler's steam runs more than 100 degrees hotter than the
        // baseline's.
        assertTrue(p.shown(port, "Steam temperature:") > p.shown(plain, "Steam temperature:") + 100)
    }

    @Test
    fun `a hot heat output port boils away the water above it and hurts what stands on it`() {
        val p = play()
        val input = p.place(MachineKind.HEAT_INPUT_PORT, BlockPos(0, 64, 0))
        p.burner(input.below(), HeatLevel.SEETHING)
        val port = p.place(MachineKind.HEAT_OUTPUT_PORT, input.east())
        // One water block straight above the port and one on a diagonal above it; the port clears
        // both in a single tick.
        val water = listOf(port.above(), port.above().north().east())
        water.forEach { p.set(it, Blocks.WATER.defaultBlockState()) }
        p.tick()
        assertTrue(water.all { p.level.getBlockState(it).isAir })
        // Exactly two level events of type 1501 are expected, one for each water block removed.
        assertEquals(2, p.level.levelEvents.count { it.type() == 1501 })
        // 64 in, 0.05 + 1% lost, 20 per water block.
        assertEquals(64 - 0.05 - 0.64 - 40, p.shown(port), 0.05)
        // Stands the player centred on the port's top face, so the next ticks can hurt them.
        p.player.setPos(port.x + 0.5, port.y + 1.0, port.z + 0.5)
        p.tick(5)
        assertTrue(p.player.hurts.isNotEmpty(), "what stands on a hot port is hurt")
    }

    @Test
    fun `steam pipes and compressors draw heat from a hotter heat node`() {
        val p = play()
        // A boiler with a steam pipe on its east side; when heated, a heat input port over a
        // seething burner sits beside the pipe.
        fun pipeRig(z: Int, heated: Boolean): BlockPos {
            val steamPipe = p.place(AeroRegistries.STEAM_PIPES.values.first(), p.boiler(BlockPos(0, 64, 132 + z)).east())
            if (heated) p.burner(p.place(MachineKind.HEAT_INPUT_PORT, steamPipe.north()).below(), HeatLevel.SEETHING)
            return steamPipe
        }
        // The same rig with a compressor turned at 64. When heated, a heat sink sits between the
        // compressor and the input port, so the heat arrives one node away.
        fun compressorRig(z: Int, heated: Boolean): BlockPos {
            val compressor = p.place(MachineKind.STEAM_COMPRESSOR, p.boiler(BlockPos(0, 64, 132 + z)).east())
            p.entity<KineticBlockEntity>(compressor).setSpeed(64f)
            if (heated) {
                val sink = p.place(MachineKind.HEAT_SINK, compressor.north())
                p.burner(p.place(MachineKind.HEAT_INPUT_PORT, sink.north()).below(), HeatLevel.SEETHING)
            }
            return compressor
        }
        // The rigs sit eight blocks apart in z from 132, and the unheated copies serve as
        // baselines.
        val heatedPipe = pipeRig(0, true); val coldPipe = pipeRig(8, false)
        val heatedCompressor = compressorRig(16, true); val coldCompressor = compressorRig(24, false)
        p.tick(60)
        assertTrue(p.shown(heatedPipe, "Steam temperature:") > p.shown(coldPipe, "Steam temperature:") + 5)
        // The compressor's base temperature is read from its saved BaseTempC field rather than
        // from the goggles.
        assertTrue(p.saved(heatedCompressor).getDouble("BaseTempC") > p.saved(coldCompressor).getDouble("BaseTempC") + 5)
    }

    @Test
    fun `fans trade heat between the air behind them and a heat sink or a cooler`() {
        val p = play()
        fun rig(block: Any, z: Int): BlockPos {
            // A MachineKind places that machine and any other value places a cooler, so block only
            // picks between the two.
            val sink = if (block is MachineKind) p.place(block, BlockPos(0, 64, z)) else p.place(AeroRegistries.COOLER, BlockPos(0, 64, z))
            p.fan(sink.west(), Direction.EAST, 64f)
            p.burner(sink.west(2), HeatLevel.SEETHING)
            return sink
        }
        val sink = rig(MachineKind.HEAT_SINK, 0)
        val cooler = rig(AeroRegistries.COOLER, 8)
        p.tick()
        // Blaze air is 320: 320 x 0.12 at speed 64, then 0.5% of what is above 20 lost; the cooler trades 1.75x and loses 1.25x.
        assertEquals(38.4 - 18.4 * 0.005, p.shown(sink), 0.05)
        // The cooler trades 320 x 0.12 x 1.75 = 67.2 and loses 0.00625 of the 47.2 above 20.
        assertEquals(67.2 - 47.2 * 0.00625, p.shown(cooler), 0.05)
        p.set(sink.west(2), Blocks.BLUE_ICE.defaultBlockState())
        val before = p.shown(sink)
        p.tick(5)
        // Blue ice behind the fan gives air of -40; the expected value is a single 12% step from
        // the reading five ticks earlier toward -40.
        assertEquals(before + (-40 - before) * 0.12, p.shown(sink), 0.05)
    }

    @Test
    fun `solar heaters make heat under open sky by day, each its own share when joined`() {
        val p = play()
        val lone = p.place(MachineKind.SOLAR_HEATER, BlockPos(0, 64, 0))
        p.tick()
        // Open sky by day gives a flow of 2.0. Rain cuts it to 0.7, night at day time 13000 to 0,
        // and a stone block three above shuts out the sky.
        assertEquals(2.0, p.shown(lone, "Heat flow:"))
        p.level.setRaining(true); p.tick()
        assertEquals(0.7, p.shown(lone, "Heat flow:"), 1e-9)
        p.level.setRaining(false); p.level.setDayTime(13000); p.tick()
        assertEquals(0.0, p.shown(lone, "Heat flow:"))
        p.level.setDayTime(0); p.set(lone.offset(0, 3, 0), Blocks.STONE.defaultBlockState()); p.tick()
        assertEquals(0.0, p.shown(lone, "Heat flow:"))
        // A heater hands a twentieth of its flow a tick to the colder nodes around it: 0.1 alone;
        // at the end of a row of three, the same 0.1 shared between the sink and the next heater.
        val single = p.place(MachineKind.HEAT_SINK, p.place(MachineKind.SOLAR_HEATER, BlockPos(0, 64, 8)).east())
        val row = (0..2).map { p.place(MachineKind.SOLAR_HEATER, BlockPos(it, 64, 16)) }
        val joined = p.place(MachineKind.HEAT_SINK, row[2].east())
        p.tick(20)
        assertEquals(3.0, p.shown(row[0], "Joined heaters:"))
        assertEquals(1.9, p.shown(row[0], "Heat flow:")) // its own 2.0, less the 0.1 handed on this tick
        assertEquals(2.0, p.shown(single), 1e-9)
        // Over 20 ticks at 0.1 a tick the single sink gains 2.0, and the shared sink gets half of
        // that, 1.0.
        assertEquals(1.0, p.shown(joined), 1e-9)
    }

    @Test
    fun `electric heater turns energy from a neighbouring storage into heat`() {
        val p = play()
        val heater = p.place(MachineKind.ELECTRIC_HEATER, BlockPos(0, 64, 0))
        val cell = heater.west()
        // A plain NeoForge EnergyStorage of capacity 1000 holding 300 FE.
        val storage = EnergyStorage(1000).apply { receiveEnergy(300, false) }
        // The storage is registered as the energy capability of iron blocks but answers only at
        // cell in this level, so no other iron block gets it.
        RegisterCapabilitiesEvent().registerBlock(Capabilities.EnergyStorage.BLOCK, { level, pos, _, _, _ -> if (level === p.level && pos == cell) storage else null }, Blocks.IRON_BLOCK)
        p.set(cell, Blocks.IRON_BLOCK.defaultBlockState())
        val sink = p.place(MachineKind.HEAT_SINK, heater.east())
        p.tick()
        // At most 256 FE a cycle, 64 FE per heat; a quarter of it (5 of 20 ticks) goes to the sink.
        assertEquals(256.0, p.shown(heater, "Energy used:"))
        // 300 - 256 = 44 FE remain in the storage.
        assertEquals(44, storage.energyStored)
        // 256 / 64 = 4 heat, of which a quarter, 1.0, reaches the sink.
        assertEquals(1.0, p.shown(sink), 1e-9)
        p.tick(5)
        // 44 FE left make 0.6875, colder than the sink, so none flows: heat only goes downhill.
        assertEquals(44.0, p.shown(heater, "Energy used:"))
        // 44 / 64 = 0.6875, shown as 0.7.
        assertEquals(0.7, p.shown(heater))
        assertEquals(1.0, p.shown(sink), 1e-9)
        p.tick(5)
        // With no energy left, the heater's heat reads 0 five ticks later.
        assertEquals(0.0, p.shown(heater))
    }

    @Test
    fun `electric heater beside a steam turbine heats from the turbine's FE`() {
        val p = play()
        // Chains boiler, steam pipe and turbine eastward, with the heater north of the turbine.
        val turbine = p.place(MachineKind.STEAM_TURBINE, p.place(AeroRegistries.STEAM_PIPES.values.first(), p.boiler(BlockPos(0, 64, 0)).east()).east())
        val heater = p.place(MachineKind.ELECTRIC_HEATER, turbine.north())
        p.tick(20)
        // Only positive values are checked: energy was drawn from the turbine and turned into
        // heat.
        assertTrue(p.shown(heater, "Energy used:") > 0.0)
        assertTrue(p.shown(heater) > 0.0)
    }

    @Test
    fun `boilers take their heat level from heat ports, heat sinks and coolers under them`() {
        val p = play()
        var z = 0
        for (heater in listOf(AeroRegistries.HEAT_OUTPUT_PORT, AeroRegistries.ADVANCED_HEAT_OUTPUT_PORT, AeroRegistries.HEAT_SINK, AeroRegistries.COOLER)) {
            val pos = p.place(heater, BlockPos(0, 64, z)).also { z += 6 }
            // Each heater gets an input port on its west side over a kindled burner, and a tank
            // above it that acts as the boiler.
            p.burner(p.place(MachineKind.HEAT_INPUT_PORT, pos.west()).below(), HeatLevel.KINDLED)
            p.set(pos.above(), AllBlocks.FLUID_TANK.defaultBlockState())
            p.tick(5)
            val found = BoilerHeater.findHeat(p.level, pos, p.level.getBlockState(pos))
            val factor = if (heater == AeroRegistries.COOLER) 1.5 else 1.0
            // findHeat is heat / 256, scaled by 1.5 for a cooler, so a shown heat of 300 would
            // give about 1.17.
            assertEquals(p.shown(pos) * factor / 256, found.toDouble(), 0.001, "$heater")
            assertTrue(found in 1f..2f)
            // The tank's boiler takes the whole-number part of that heat level as its active heat.
            assertEquals(found.toInt(), p.entity<FluidTankBlockEntity>(pos.above()).boiler.activeHeat)
        }
    }

    @Test
    fun `only a turning fan facing the sink trades heat, at most twice as fast, and nine coolers heat a boiler more`() {
        val p = play()
        fun sink(z: Int, facing: Direction, speed: Float) = p.place(MachineKind.HEAT_SINK, BlockPos(0, 64, z)).also {
            p.fan(it.west(), facing, speed)
            p.burner(it.west(2), HeatLevel.SEETHING)
        }
        // Three sinks: a standing fan, a fan facing away, and one at speed -256, whose sign does
        // not matter.
        val still = sink(700, Direction.EAST, 0f); val away = sink(705, Direction.WEST, 64f); val fast = sink(710, Direction.EAST, -256f)
        p.tick()
        assertEquals(0.0, p.shown(still)); assertEquals(0.0, p.shown(away))
        // The fast fan trades 320 x 0.24 = 76.8, twice its rate at 64, since the rate goes no
        // higher than that.
        assertEquals(76.8 - 56.8 * 0.005, p.shown(fast), 0.05)
        val center = BlockPos(10, 64, 700)
        // A 3 x 3 slab of coolers around center, heated by an input port and a seething burner
        // stacked above center.
        val coolers = (-1..1).flatMap { dx -> (-1..1).map { dz -> p.place(AeroRegistries.COOLER, center.offset(dx, 0, dz)) } }
        p.burner(p.place(MachineKind.HEAT_INPUT_PORT, center.above()).above(), HeatLevel.SEETHING)
        p.tick(3)
        fun heat(pos: BlockPos) = BoilerHeater.findHeat(p.level, pos, p.level.getBlockState(pos)).toDouble()
        // The centre cooler reports the whole slab as the sum of all nine heats x 1.35 / 256,
        // while a corner cooler reports only its own heat x 1.5 / 256.
        assertEquals(coolers.sumOf { p.shown(it) } * 1.35 / 256, heat(center), 0.003)
        assertEquals(p.shown(coolers[0]) * 1.5 / 256, heat(coolers[0]), 0.001)
    }

    @Test
    fun `heat and fluid blocks keep their state over a reload and fall back on unknown saved values`() {
        val p = play()
        val input = p.place(MachineKind.HEAT_INPUT_PORT, BlockPos(0, 64, 800))
        p.burner(input.below(), HeatLevel.SEETHING)
        val hp = p.place(pipe, input.east())
        val out = p.place(MachineKind.HEAT_OUTPUT_PORT, hp.east())
        p.use(out)
        val core = p.place(AeroRegistries.FLUID_PIPES.getValue(FluidPipeKind.COOLING_CORE), BlockPos(0, 64, 810))
        // Fills the cooling core with 300 mB of water through its fluid capability, from the top
        // face.
        p.level.getCapability(Capabilities.FluidHandler.BLOCK, core, Direction.UP)!!.fill(FluidStack(Fluids.WATER, 300), IFluidHandler.FluidAction.EXECUTE)
        p.tick(3)
        // A reloaded copy of each entity shows the same goggle lines as the live one.
        for (pos in listOf(hp, out, core)) assertEquals(p.goggles(pos), lines(p.reload(p.entity(pos))))
        assertTrue(lines(p.reload(p.entity(out))).contains("Mode: Heat to steam"))
        // Int values go into the tag as ints and everything else as doubles.
        fun tag(vararg values: Pair<String, Any>) = CompoundTag().apply {
            values.forEach { (k, v) -> if (v is Int) putInt(k, v) else putDouble(k, v as Double) }
        }
        fun loaded(pos: BlockPos, vararg values: Pair<String, Any>) = lines(p.loaded(pos, tag(*values)))
        // A material index of 7 loads as netherite, and heat of -5 loads as 0 against netherite's
        // 4000.
        assertEquals(listOf("Material: netherite", "Heat: 0.00 / 4000"), loaded(hp, "Material" to 7, "Heat" to -5.0).take(2))
        // A material index of -1 loads as copper.
        assertEquals("Material: copper", loaded(hp, "Material" to -1)[0])
        assertTrue(loaded(out, "SteamMode" to 9).contains("Mode: Steam to heat"))
        // An unknown pipe kind keeps the block's own kind, whose capacity then bounds the water.
        assertEquals("Water: 1000 / 1000 mB", loaded(core, "PipeKind" to 9, "WaterMb" to 5000)[0])
        // A saved heat of 5000 is held to 1024 in an input port and to 4096 in a sink, while a
        // cooler keeps all 5000.
        assertEquals("Heat: 1024.0", loaded(input, "Heat" to 5000.0)[0])
        val sink = p.place(MachineKind.HEAT_SINK, BlockPos(0, 64, 820)); val cooler = p.place(AeroRegistries.COOLER, BlockPos(4, 64, 820))
        assertEquals("Heat: 4096.0", loaded(sink, "Heat" to 5000.0)[0])
        assertEquals("Heat: 5000.0", loaded(cooler, "Heat" to 5000.0)[0])
        // A saved Panels of 0 still shows one joined heater.
        assertEquals("Joined heaters: 1", loaded(p.place(MachineKind.SOLAR_HEATER, BlockPos(0, 64, 830)), "Panels" to 0)[1])
    }

    @Test
    fun `a heat change inside the save and sync windows is saved and sent once they end`() {
        val p = play().also { it.tick(100) }
        // A solar heater warms a premium iron pipe to a steady 2.0 - 0.0625, in steps that fall
        // inside both windows.
        val hp = p.place(pipe, p.place(MachineKind.SOLAR_HEATER, BlockPos(0, 64, 900)).east())
        p.entity<HeatPipeBlockEntity>(hp).apply { applyMaterial(HeatPipeMaterial.IRON); setPremium(true) }
        val sink = p.place(MachineKind.HEAT_SINK, BlockPos(0, 64, 910))
        p.entity<HeatSinkBlockEntity>(sink).receiveHeat(10.0)
        val port = p.place(MachineKind.HEAT_INPUT_PORT, BlockPos(0, 64, 920))
        p.set(port.below(), Blocks.CAMPFIRE.defaultBlockState())
        p.tick(5)
        p.level.changedBlockEntities.clear() // the world saves
        p.entity<HeatSinkBlockEntity>(sink).receiveHeat(5.0) // a sink under 20 keeps its heat
        p.set(port.west().below(), Blocks.LAVA.defaultBlockState()) // the port's 28 becomes 64
        p.tick(200)
        // 2.0 - 0.0625 = 1.9375, shown as 1.94.
        assertEquals(1.94, p.shown(hp))
        for (pos in listOf(hp, sink, port)) {
            // Each of the three changes marked its entity for saving by the end of the 200 ticks.
            assertTrue(pos in p.level.changedBlockEntities, "$pos")
            // A pipe sends its heat again once it has moved more than 0.5.
            assertEquals(p.shown(pos), shown(p.client(pos)), 0.5, "$pos")
        }
    }
}
