/*
 * Tests of steam pipes: how neighbouring pipes connect and even out, rupture and explosion under
 * pressure, what items do when used on a pipe, heat damage, boilers made from a blaze burner under
 * fluid tanks, and saving, syncing and reloading. Each test places blocks at y 64 with the
 * helpers, runs `Play.tick` and checks pressures, block-state flags, messages and world effects.
 * Boilers are read through `drawn`, which adds the pipe's pressure to that of the boiler-side node
 * west of it.
 */
package com.pellano.steam

import com.pellano.Play
import com.pellano.block.SteamPipeBlock
import com.pellano.blockentity.SteamPipeBlockEntity
import com.pellano.heat.client
import com.pellano.heat.lines
import com.pellano.registry.AeroRegistries
import com.simibubi.create.AllBlocks
import com.simibubi.create.AllItems
import com.simibubi.create.content.fluids.tank.FluidTankBlockEntity
import com.simibubi.create.content.processing.burner.BlazeBurnerBlock
import com.simibubi.create.content.processing.burner.BlazeBurnerBlock.HeatLevel
import net.minecraft.core.Direction
import net.minecraft.world.InteractionHand
import net.minecraft.world.InteractionResult
import net.minecraft.world.ItemInteractionResult
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.Items
import net.minecraft.world.level.ItemLike
import net.minecraft.world.level.Level
import net.minecraft.world.level.block.Blocks
import net.minecraft.world.level.material.Fluids
import net.neoforged.neoforge.fluids.FluidStack
import net.neoforged.neoforge.fluids.capability.IFluidHandler
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class SteamPipeTest {
    /**
     * Reads the pipe at x's connection property toward side.
     */
    private fun Play.flag(x: Int, side: Direction) = level.getBlockState(at(x)).getValue(SteamPipeBlock.propertyFor(side))

    @Test
    fun `pipes of any material and width join and even out their pressure`() {
        val p = Play()
        val pipes = listOf(p.pipe(0, steam = 45.0), p.pipe(1, material = SteamMaterial.IRON, narrow = true), p.pipe(2, material = SteamMaterial.GOLD))
        // Plain stone beside the first pipe must not set its south flag.
        p.set(at(0, z = 1), Blocks.STONE.defaultBlockState())
        assertTrue(p.flag(0, Direction.EAST) && p.flag(1, Direction.WEST) && p.flag(1, Direction.EAST) && p.flag(2, Direction.WEST))
        assertFalse(p.flag(0, Direction.SOUTH) || p.flag(0, Direction.WEST) || p.flag(2, Direction.EAST))
        p.tick(400)
        // 45 shared over three pipes of different material and width settles near 15 each.
        pipes.forEach { assertEquals(15.0, it.pressure, 0.5) }
        p.level.removeBlock(at(1), false)
        // Removing the middle pipe clears the flags facing it on both neighbours.
        assertFalse(p.flag(0, Direction.EAST) || p.flag(2, Direction.WEST))
    }

    @Test
    fun `a pipe at its burst pressure ruptures and bleeds, a sudden jump explodes it`() {
        val p = Play()
        val pipe = p.pipe(0, steam = 40.0)
        p.tick()
        pipe.receiveSteam(24.0)
        p.tick()
        // 40 + 24 = 64 is the copper pipe's burst point; one tick later it holds 64 × 0.35 = 22.4
        // and is ruptured.
        assertEquals(64 * 0.35, pipe.pressure, 1e-9)
        assertTrue(p.level.getBlockState(at(0)).getValue(SteamPipeBlock.RUPTURED))
        p.tick()
        // A ruptured pipe bleeds 2 a tick and refuses new steam.
        assertEquals(64 * 0.35 - 2, pipe.pressure, 1e-9)
        assertEquals(0.0, pipe.receiveSteam(5.0))
        p.pipe(3, steam = 47.9)
        // 47.9 leaves an intact copper pipe while 48.0 blows the pipe up.
        p.pipe(6, steam = 48.0)
        p.tick()
        assertEquals(AeroRegistries.STEAM_PIPES.getValue(SteamMaterial.COPPER to false).get(), p.level.getBlockState(at(3)).block)
        assertTrue(p.level.getBlockState(at(6)).isAir)
        // There is only one explosion, radius 2, so the earlier rupture made none.
        assertEquals(listOf(2f), p.level.explosions.map { it.radius })
    }

    @Test
    fun `items on a pipe step its flow limit, repair it and reinforce it upward`() {
        val p = Play()
        val narrow = p.pipe(0, narrow = true)
        val steps = (1..5).map { p.use(at(0), ItemStack(AllItems.WRENCH)); p.lastMessage }
        // The wrench cycles a narrow pipe's limit 8, 16, 32, 64 and then wraps to 8.
        assertEquals(listOf(8, 16, 32, 64, 8).map { "Narrow pipe flow limit: $it" }, steps)
        val wide = p.pipe(2)
        p.use(at(2), ItemStack(AllItems.WRENCH))
        // On a wide pipe the wrench only reports a limit of 100.
        assertEquals("Narrow pipe flow limit: 100", p.lastMessage)
        // Capacities after each ingot in turn: iron 128, gold 32, then iron and copper leave it at
        // 32, and netherite gives 256.
        listOf(Items.IRON_INGOT to 128.0, Items.GOLD_INGOT to 32.0, Items.IRON_INGOT to 32.0, Items.COPPER_INGOT to 32.0, Items.NETHERITE_INGOT to 256.0)
            .forEach { (item, capacity) -> p.use(at(2), ItemStack(item)); assertEquals(capacity, wide.steamCapacity, item.toString()) }
        val messages = p.player.messages.size
        // An unrelated item passes, changes nothing and sends no message.
        assertEquals(InteractionResult.PASS, p.use(at(2), ItemStack(Items.STICK)))
        assertEquals(256.0, wide.steamCapacity)
        assertEquals(messages, p.player.messages.size)

        narrow.receiveSteam(20.0)
        p.tick()
        narrow.receiveSteam(12.0)
        p.tick()
        // The narrow pipe ruptures after 20 and then 12 more, and refuses steam until the copper
        // sheet repairs it.
        assertEquals(0.0, narrow.receiveSteam(1.0))
        p.use(at(0), ItemStack(AllItems.COPPER_SHEET))
        assertEquals("Pipe repaired", p.lastMessage)
        assertFalse(p.level.getBlockState(at(0)).getValue(SteamPipeBlock.RUPTURED))
        assertEquals(1.0, narrow.receiveSteam(1.0))
    }

    @Test
    fun `a new or toggled narrow pipe starts at its material's maximum flow limit`() {
        val p = Play()
        assertTrue("Flow limit: 64" in lines(p.pipe(0, narrow = true)))
        // Toggling a wide copper pipe to narrow returns its new limit, 64.
        assertEquals(64, p.pipe(2).toggleNarrow())
    }

    @Test
    fun `on the client an unrelated item on a pipe passes on to its own use`() {
        val p = Play()
        // `Level(true)` makes a client-side level, so `useItemOn` runs its client branch.
        val client = object : Level(true) {}
        client.setBlock(at(0), AeroRegistries.STEAM_PIPES.getValue(SteamMaterial.COPPER to false).get().defaultBlockState(), 3)
        fun use(item: ItemLike) = client.getBlockState(at(0)).useItemOn(ItemStack(item), client, p.player, InteractionHand.MAIN_HAND, p.hit(at(0)))
        assertEquals(ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION, use(Items.STICK))
        // The wrench still reports SUCCESS on the client.
        assertEquals(ItemInteractionResult.SUCCESS, use(AllItems.WRENCH))
    }

    @Test
    fun `hot steam hurts what stands on a pipe and burns a neighbouring plank`() {
        val p = Play()
        val pipe = p.pipe(0, steam = 1.0)
        // The heat pipe at x 1 heats the steam; the player stands on the pipe and a plank sits at
        // x −1.
        p.place(AeroRegistries.HEAT_PIPE, at(1))
        p.entity<com.pellano.blockentity.HeatPipeBlockEntity>(at(1)).receiveHeat(700.0)
        p.set(at(-1), Blocks.OAK_PLANKS.defaultBlockState())
        p.player.setPos(0.5, 65.0, 0.5)
        p.tick()
        // After one tick the steam is under 180 °C and the player takes no hurt.
        assertTrue(pipe.steamTemperatureC < 180 && p.player.hurts.isEmpty())
        p.tick(39)
        val t = pipe.steamTemperatureC
        assertTrue(t >= 360, "steam at $t")
        // Damage is (t − 180) / 90, so 360 °C gives 2.
        assertEquals(((t - 180) / 90).toFloat(), p.player.hurts.last().amount, 1e-4f)
        assertTrue(p.level.getBlockState(at(-1)).isAir)
        assertEquals(Blocks.FIRE, p.level.getBlockState(at(-1, y = 65)).block)
        // The plank is dropped as an item, its place goes to air, and fire appears above it.
        assertEquals(listOf(Blocks.OAK_PLANKS), p.level.drops.map { it.block })
    }

    /**
     * Places a burner at y 63 with tanks stacked from y 64, pours the buckets as 1000 mB each into
     * the bottom tank, and puts the pipe at x + 1 beside it.
     */
    private fun Play.boiler(x: Int, heat: HeatLevel, buckets: Int, tanks: Int = 2): SteamPipeBlockEntity {
        set(at(x, y = 63), AllBlocks.BLAZE_BURNER.defaultBlockState().setValue(BlazeBurnerBlock.HEAT_LEVEL, heat))
        repeat(tanks) { set(at(x, y = 64 + it), AllBlocks.FLUID_TANK.defaultBlockState()) }
        if (buckets > 0) entity<FluidTankBlockEntity>(at(x)).fill(FluidStack(Fluids.WATER, buckets * 1000), IFluidHandler.FluidAction.EXECUTE)
        return pipe(x + 1)
    }

    /**
     * Adds the pipe's pressure to that of the node west of it, or 0 when there is none.
     */
    private fun Play.drawn(pipe: SteamPipeBlockEntity) =
        pipe.pressure + (SteamNetwork.neighboringNode(level, pipe.blockPos, Direction.WEST)?.pressure ?: 0.0)

    @Test
    fun `a pipe against a heated boiler draws steam from its heat and size`() {
        val p = Play()
        val pipe = p.boiler(100, HeatLevel.SEETHING, 16)
        assertTrue(p.flag(101, Direction.WEST))
        p.tick(200)
        // heat 2 over a two-tank boiler: 2 * (1 + 2 / 4) = 3 a second, one second stored at the first draw
        assertEquals(3.0 + 3.0 * 196 / 20, p.drawn(pipe), 1e-6)
        assertTrue(pipe.pressure > 10.0)
    }

    @Test
    fun `boiler heat is capped by its water, passive heat counts as one, and no water or heater gives nothing`() {
        val p = Play()
        val watered = p.boiler(110, HeatLevel.SEETHING, 1, tanks = 1)
        val passive = p.boiler(120, HeatLevel.SMOULDERING, 8, tanks = 1)
        val dry = p.boiler(130, HeatLevel.SEETHING, 0)
        val cold = p.boiler(140, HeatLevel.NONE, 8)
        p.tick(200)
        // A single bucket caps seething heat at 1, and passive smouldering also counts as 1: 1 ×
        // (1 + 1 / 4) = 1.25 a second.
        listOf(watered, passive).forEach { assertEquals(1.25 + 1.25 * 196 / 20, p.drawn(it), 1e-6) }
        // With no water there is no boiler node at all; with no heat, the node yields 0.
        assertNull(SteamNetwork.neighboringNode(p.level, dry.blockPos, Direction.WEST))
        assertEquals(0.0, p.drawn(dry) + p.drawn(cold))
    }

    @Test
    fun `steam added inside a pipe's save and sync windows is saved and sent once they end`() {
        // The world has already run 100 ticks before the pipe is placed.
        val p = Play().also { it.tick(100) }
        val pipe = p.pipe(0, steam = 10.0)
        p.tick(2000) // cooled to 20 °C
        pipe.receiveSteam(5.0)
        p.tick()
        p.level.changedBlockEntities.clear() // the world saves
        pipe.receiveSteam(5.0)
        p.tick(200)
        // After the window the pipe is marked changed again, and the client's tooltip lines match
        // the server's.
        assertTrue(pipe.blockPos in p.level.changedBlockEntities)
        assertEquals(lines(pipe), p.client(pipe.blockPos))
    }

    @Test
    fun `a pipe keeps its steam, rupture, material and flow limit over a reload`() {
        val p = Play()
        val pipe = p.pipe(0, steam = 20.0, narrow = true)
        // The wrench moves the new narrow pipe's limit from 64 to 8, and the iron ingot sets its
        // capacity to 64.
        p.use(at(0), ItemStack(AllItems.WRENCH))
        p.use(at(0), ItemStack(Items.IRON_INGOT))
        val copy = p.reload(pipe)
        assertEquals(20.0, copy.pressure)
        assertEquals(64.0, copy.steamCapacity)
        // Cycling after the reload gives 16, so the limit of 8 was kept.
        assertEquals(16, copy.cycleNarrowFlowLimit())
        p.tick()
        pipe.receiveSteam(44.0)
        p.tick()
        // Adding 44 to the pipe's 20 reaches its 64 and ruptures it; a reloaded copy still refuses
        // steam.
        assertEquals(0.0, p.reload(pipe).receiveSteam(1.0))
        val unknown = p.reload(pipe) { putInt("NarrowFlowLimitSps", 0); putInt("Material", -3) }
        assertEquals(32.0, unknown.steamCapacity)
        // An unknown material loads with capacity 32, and a limit of 0 loads so that cycling gives
        // 16, as it did from 8 above.
        assertEquals(16, unknown.cycleNarrowFlowLimit())
    }
}
