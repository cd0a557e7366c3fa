/*
 * Drives each logic block through one harness. Level emitters, set through their menu and powered
 * by a redstone block above, feed logic levels up to 128 into a block, and out() reads the level a
 * block sends from a given face. Blocks placed by the harness face EAST, so inputs sit on NORTH
 * for left, SOUTH for right and WEST for back. Each test ticks and then asserts output levels or
 * the chat message a right-click left behind. Pointing is a minimal block that gives redstone 15
 * in one direction, with or without a block entity.
 */
package com.pellano.logic

import com.pellano.Play
import com.pellano.block.MachineKind.*
import com.pellano.blockentity.*
import net.minecraft.core.BlockPos
import net.minecraft.core.Direction
import net.minecraft.core.Direction.*
import net.minecraft.world.level.BlockGetter
import net.minecraft.world.level.block.Block
import net.minecraft.world.level.block.Blocks
import net.minecraft.world.level.block.EntityBlock
import net.minecraft.world.level.block.entity.BlockEntity
import net.minecraft.world.level.block.entity.BlockEntityType
import net.minecraft.world.level.block.state.BlockState
import net.minecraft.world.level.block.state.properties.BlockStateProperties
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

private fun BlockPos.north() = relative(NORTH)
private fun BlockPos.south(n: Int = 1) = relative(SOUTH, n)
private fun BlockPos.west() = relative(WEST)
private fun BlockPos.east(n: Int = 1) = relative(EAST, n)

/** A vanilla emitter of 15 toward [output] alone, as a repeater is, or with an [entity] as a comparator. */
private class Pointing(val output: Direction, val entity: Boolean) : Block(Properties.of()), EntityBlock {
    // Returns 15 only when the queried direction is the opposite of output, and 0 for every other
    // side.
    override fun getSignal(state: BlockState, level: BlockGetter, pos: BlockPos, direction: Direction) = if (direction == output.opposite) 15 else 0

    // With entity set, the block gets a block entity whose type's factory yields null, so only the
    // entity's presence matters.
    override fun newBlockEntity(pos: BlockPos, state: BlockState) =
        if (entity) object : BlockEntity(BlockEntityType.Builder.of({ p, s -> null }).build(null), pos, state) {} else null
}

/** Logic blocks placed looking WEST face EAST: left is NORTH, right is SOUTH, back is WEST. */
class LogicCircuitTest {
    private val play = Play()

    /** A level emitter at pos set through its menu to [level], powered by a redstone block above it (returned). */
    private fun emitter(pos: BlockPos, level: Int = 128, powered: Boolean = true): BlockPos {
        play.place(LEVEL_EMITTER, pos)
        // 128 is the emitter's default, so only other levels go through the menu.
        if (level != 128) click(pos, level)
        if (powered) play.set(pos.above(), Blocks.REDSTONE_BLOCK.defaultBlockState())
        // Returns the redstone block's position so callers can switch the emitter with power().
        return pos.above()
    }

    private fun click(pos: BlockPos, id: Int) {
        play.use(pos)
        play.player.containerMenu.clickMenuButton(play.player, id)
    }

    /**
     * Switches an emitter by placing or clearing the redstone block at switch.
     */
    private fun power(switch: BlockPos, on: Boolean) =
        play.set(switch, (if (on) Blocks.REDSTONE_BLOCK else Blocks.AIR).defaultBlockState())

    /**
     * The cast throws for a block that is not a LogicNode; side defaults to EAST, the front.
     */
    private fun out(pos: BlockPos, side: Direction = EAST) = play.entity<BlockEntity>(pos).let { (it as LogicNode).logicOutputLevel(side) }

    @Test
    fun `level emitter gives its configured level on every face from vanilla redstone`() {
        val e = BlockPos(0, 64, 0)
        val switch = emitter(e)
        play.tick()
        // The default 128 comes out on all six faces.
        assertEquals(List(6) { 128 }, Direction.entries.map { out(e, it) })
        click(e, 100)
        play.tick()
        assertEquals(100, out(e, DOWN))
        power(switch, false)
        // Vanilla wire at power 15 beside the emitter powers it just as the block above did.
        play.set(e.north(), Blocks.REDSTONE_WIRE.defaultBlockState().setValue(BlockStateProperties.POWER, 15))
        play.tick()
        assertEquals(100, out(e, UP))
        play.set(e.north(), Blocks.AIR.defaultBlockState())
        play.tick()
        // With no redstone at all the output falls to 0.
        assertEquals(0, out(e, UP))
    }

    @Test
    fun `threshold converter gives redstone from its strongest input at or above the threshold`() {
        val c = BlockPos(20, 64, 0)
        emitter(c.west(), 64)
        play.place(THRESHOLD_CONVERTER, c)
        play.tick()
        // An input of 64 out of 128 gives redstone 8, half of 15 rounded up.
        assertEquals(8, play.level.getSignal(c, EAST))
        assertEquals(8, play.level.getBestNeighborSignal(c.east()))
        click(c.west(), 63)
        play.tick()
        // 63 falls under the default threshold that 64 met, so nothing comes out.
        assertEquals(0, play.level.getBestNeighborSignal(c.east()))
        emitter(c.north(), 128)
        click(c, 100)
        play.tick(2)
        // With the threshold at 100, the north emitter's 128 is the strongest input and gives 15.
        assertEquals(15, play.level.getSignal(c, EAST))
        click(c, 101)
        // 101 is refused and the threshold stays at 100.
        assertEquals(100, play.entity<ThresholdConverterBlockEntity>(c).getThresholdPercent())
        play.set(c.north(), Pointing(SOUTH, entity = true).defaultBlockState())
        play.tick(2)
        // A block with an entity pointing south into the converter replaces the north emitter, and
        // the output stays 15.
        assertEquals(15, play.level.getSignal(c, EAST))
    }

    @Test
    fun `logic gate steps its modes by right-clicks and combines left and right`() {
        val g = BlockPos(40, 64, 0)
        emitter(g.north(), 128)
        emitter(g.south(), 64)
        play.place(LOGIC_GATE, g)
        // Seven right-clicks step through all seven modes, one tick after each, with 128 on the
        // left and 64 on the right.
        val seen = (1..7).map {
            play.use(g)
            play.tick()
            play.lastMessage to out(g)
        }
        // With both inputs on, only AND, NAND and OR give a nonzero level.
        assertEquals(
            listOf("AND" to 64, "XOR" to 0, "NOT" to 0, "NAND" to 64, "NOR" to 0, "XNOR" to 0, "OR" to 128),
            seen.map { it.first.removePrefix("Gate mode: ") to it.second },
        )
        // Sneaking steps back from OR to XNOR.
        play.use(g, sneaking = true)
        assertEquals("Gate mode: XNOR", play.lastMessage)
        val lone = BlockPos(40, 64, 10)
        play.place(LOGIC_GATE, lone)
        repeat(3) { play.use(lone) }
        play.tick()
        // A lone gate with no inputs, stepped three times to NOT, outputs 128.
        assertEquals(128, out(lone))
    }

    @Test
    fun `gate modes read one-sided and near-equal inputs as the gate says`() {
        val g = BlockPos(60, 64, 0)
        emitter(g.north(), 40)
        val right = emitter(g.south(), 41)
        play.place(LOGIC_GATE, g)
        val modes = (0..6).map { play.use(g); play.tick(); out(g) }
        power(right, false)
        // Seven clicks make a full round, so this list again runs AND to OR, now with the right
        // input off.
        val oneSided = (0..6).map { play.use(g); play.tick(); out(g) }
        // AND, XOR, NOT, NAND, NOR, XNOR, OR
        assertEquals(listOf(40, 0, 88, 88, 87, 128, 41), modes)
        // With only the left at 40 the inputs differ, so XNOR gives 0 and XOR and OR pass 40.
        assertEquals(listOf(0, 40, 88, 128, 88, 0, 40), oneSided)
    }

    @Test
    fun `logic delay passes its back input ceil(ms over 50) ticks later, stepped by right-clicks`() {
        val d = BlockPos(80, 64, 0)
        val switch = emitter(d.west(), 128, powered = false)
        play.place(LOGIC_DELAY, d)
        fun ticksUntilOutput(on: Boolean): Int {
            power(switch, on)
            var ticks = 0
            // Switches the back input and counts ticks until the output agrees, stopping after
            // 200.
            do { play.tick(); ticks++ } while ((out(d) > 0) != on && ticks < 200)
            // The tick in which the output first changes is not counted as delay.
            return ticks - 1
        }
        // The default delay gives 2 ticks each way, as ceil(100 / 50) = 2.
        assertEquals(2, ticksUntilOutput(true))
        assertEquals(2, ticksUntilOutput(false))
        play.use(d)
        assertEquals("Delay: 110 ms", play.lastMessage)
        // One click adds 10 ms, giving 110 ms and ceil(110 / 50) = 3 ticks.
        assertEquals(3, ticksUntilOutput(true))
        // Twelve steps down from 110 would go below zero, but the delay stops at 0 ms.
        repeat(12) { play.use(d, sneaking = true) }
        assertEquals("Delay: 0 ms", play.lastMessage)
        play.tick(5)
        // At 0 ms the output follows in the same tick.
        assertEquals(0, ticksUntilOutput(false))
        repeat(501) { play.use(d) }
        assertEquals("Delay: 5000 ms", play.lastMessage)
        // 501 clicks from 0 would pass 5000, but the delay stops there: ceil(5000 / 50) = 100
        // ticks.
        assertEquals(100, ticksUntilOutput(true))
    }

    @Test
    fun `logic relay passes the back input only while its right control is above 64`() {
        val r = BlockPos(100, 64, 0)
        emitter(r.west(), 100)
        // 65 is just above 64, so the relay passes the back input.
        emitter(r.south(), 65)
        play.place(LOGIC_RELAY, r)
        play.tick()
        assertEquals(100, out(r))
        click(r.south(), 64)
        play.tick()
        assertEquals(0, out(r))
        // Vanilla wire at power 8 on the right also opens the relay.
        play.set(r.south(), Blocks.REDSTONE_WIRE.defaultBlockState().setValue(BlockStateProperties.POWER, 8))
        play.tick()
        assertEquals(100, out(r))
        play.set(r.south(), Blocks.AIR.defaultBlockState())
        play.tick()
        assertEquals(0, out(r))
        // A Pointing block without an entity, aimed north into the relay, opens it too.
        play.set(r.south(), Pointing(NORTH, entity = false).defaultBlockState())
        play.tick()
        assertEquals(100, out(r))
    }

    @Test
    fun `memory cell writes, clears with priority and holds`() {
        val m = BlockPos(120, 64, 0)
        val back = emitter(m.west(), 100)
        val write = emitter(m.north(), 128, powered = false)
        val clear = emitter(m.south(), 128, powered = false)
        play.place(MEMORY_CELL, m)
        play.tick()
        assertEquals(0, out(m))
        power(write, true)
        play.tick()
        // Writing stores the back input's 100 and sends it from the front only; the back face
        // gives 0.
        assertEquals(100 to 0, out(m) to out(m, WEST))
        power(write, false)
        power(back, false)
        play.tick(3)
        // The value holds with write off and the back input gone.
        assertEquals(100, out(m))
        power(write, true)
        power(clear, true)
        play.tick()
        // With write and clear both on, clear wins.
        assertEquals(0, out(m))
    }

    @Test
    fun `full adder gives sum on the front and carry on top`() {
        val f = BlockPos(140, 64, 0)
        val a = emitter(f.north(), powered = false)
        val b = emitter(f.south(), powered = false)
        val cin = emitter(f.west(), powered = false)
        play.place(FULL_ADDER_CELL, f)
        val table = listOf(0b000, 0b001, 0b010, 0b100, 0b011, 0b101, 0b110, 0b111).map { bits ->
            power(a, bits and 4 != 0); power(b, bits and 2 != 0); power(cin, bits and 1 != 0)
            play.tick()
            out(f) to out(f, UP)
        }
        val (z, h) = 0 to 128
        // Sum is 128 when an odd number of inputs are on; carry is 128 when two or more are.
        assertEquals(listOf(z to z, h to z, h to z, h to z, z to h, z to h, z to h, h to h), table)
        assertEquals(0, out(f, WEST))
    }

    @Test
    fun `calculator controller averages the row of logic cells in front of it`() {
        val c = BlockPos(160, 64, 0)
        play.place(CALCULATOR_CONTROLLER, c)
        emitter(c.east(1), 128)
        emitter(c.east(2), 64)
        emitter(c.east(3), 31)
        play.set(c.east(4), Blocks.STONE.defaultBlockState())
        emitter(c.east(5), 128)
        play.tick(2)
        // 128, 64 and 31 average to 223 / 3 = 74 by integer division. The stone at east(4) ends
        // the row, so the 128 beyond it is not counted, and the east face gives 0.
        assertEquals(223 / 3 to 0, out(c, WEST) to out(c, EAST))
        play.set(c.east(1), Blocks.STONE.defaultBlockState())
        play.tick(2)
        // Stone in the first cell leaves an empty row, so the average is 0.
        assertEquals(0, out(c, WEST))
    }

    @Test
    fun `encoder cell encodes its strongest input face`() {
        val e = BlockPos(180, 64, 0)
        play.place(ENCODER_CELL, e)
        emitter(e.north(), 64)
        emitter(e.west(), 128)
        val tie = emitter(e.south(), 64, powered = false)
        emitter(e.east(), 128)
        play.tick(2)
        // The output is a multiple of 18 chosen by the strongest input face, and nothing leaves
        // the back.
        assertEquals(5 * 18 to 0, out(e) to out(e, WEST))
        play.set(e.west(), Blocks.AIR.defaultBlockState())
        power(tie, true)
        play.tick(2)
        // With west gone and north and south tied at 64, the output changes to 3 x 18.
        assertEquals(3 * 18, out(e))
    }

    @Test
    fun `connected logic wires share their highest input capped by each wire's limit`() {
        val w = BlockPos(200, 64, 0)
        (0..3).forEach { play.place(LOGIC_WIRE, w.east(it)) }
        emitter(w.west(), 100)
        emitter(w.east(4), 64)
        click(w.east(3), 50)
        play.tick(10)
        // The west emitter's 100 spreads along the row and outweighs the 64 to the east, except at
        // the last wire, which is held to 50.
        assertEquals(listOf(100, 100, 100, 50), (0..3).map { out(w.east(it)) })
        play.set(w.east(1), Blocks.AIR.defaultBlockState())
        play.set(w.west().above(), Blocks.AIR.defaultBlockState())
        play.tick(10)
        assertEquals(listOf(0, 50), listOf(out(w), out(w.east(3))))
        // Breaking the second wire and unpowering the west emitter splits the row. The first wire
        // drops to 0, and the third now carries the east emitter's 64 while the fourth stays at
        // 50.
        assertEquals(64, out(w.east(2)))
    }

    @Test
    fun `wireless receiver outputs its channel's sender in range until the sender is forgotten`() {
        val s = BlockPos(5000, 64, 0)
        emitter(s.west(), 100)
        play.place(WIRELESS_SENDER, s)
        val near = play.place(WIRELESS_RECEIVER, s.east(120))
        // The receiver 120 blocks east is in range; the one 121 blocks south is not.
        val far = play.place(WIRELESS_RECEIVER, s.south(121))
        play.tick()
        assertEquals(100 to 0, out(near) to out(far))
        play.use(near)
        assertEquals("Channel: 2", play.lastMessage)
        play.tick()
        // Using the receiver steps it to channel 2, away from the sender.
        assertEquals(0, out(near))
        play.use(s)
        play.tick()
        // Using the sender steps it to channel 2 as well, so they match again.
        assertEquals(100, out(near))
        repeat(2) { play.use(s, sneaking = true) }
        assertEquals("Channel: 3", play.lastMessage)
        play.use(s)
        play.tick()
        // Channels wrap around: two steps back from 2 end at 3, and one forward from 3 gives 1.
        assertEquals("Channel: 1", play.lastMessage)
        play.use(near, sneaking = true)
        play.set(s, Blocks.AIR.defaultBlockState())
        play.tick(80)
        assertEquals(100, out(near))
        play.tick()
        // With the sender gone, the receiver keeps its last value through 80 more ticks and drops
        // to 0 on the next.
        assertEquals(0, out(near))
    }

    @Test
    fun `logic blocks keep their state over a reload and fall back on unknown saved values`() {
        val g = BlockPos(220, 64, 0)
        play.place(LOGIC_GATE, g)
        play.use(g)
        val gate = play.entity<LogicGateBlockEntity>(g)
        assertEquals("Gate mode: XOR", play.reload(gate).configure(play.player, false).string)
        // An unknown mode of 99 loads as AND.
        assertEquals("Gate mode: AND", play.reload(gate) { putInt("Mode", 99) }.configure(play.player, false).string)
        val d = BlockPos(220, 64, 4)
        play.place(LOGIC_DELAY, d)
        play.use(d)
        val delay = play.entity<LogicDelayBlockEntity>(d)
        assertEquals("Delay: 120 ms", play.reload(delay).configure(play.player, false).string)
        // 99999 ms loads as 5000, and a sneaking configure steps it down to 4990.
        assertEquals("Delay: 4990 ms", play.reload(delay) { putInt("DelayMs", 99999) }.configure(play.player, true).string)
        val m = BlockPos(220, 64, 8)
        play.place(MEMORY_CELL, m)
        click(m, 77)
        val memory = play.reload(play.entity<MemoryCellBlockEntity>(m))
        // The stored 77 comes out of the front only.
        assertEquals(77 to 0, memory.logicOutputLevel(EAST) to memory.logicOutputLevel(NORTH))
        // A stored value of 500 loads as 128.
        assertEquals(128, play.reload(memory) { putInt("Stored", 500) }.getStored())
        val e = BlockPos(220, 64, 12)
        emitter(e, 90)
        val emitter = play.entity<LogicLevelEmitterBlockEntity>(e)
        assertEquals(90, play.reload(emitter).getConfiguredLevel())
        // A configured level of 500 loads as 128.
        assertEquals(128, play.reload(emitter) { putInt("ConfiguredLevel", 500) }.getConfiguredLevel())
        val r = BlockPos(220, 64, 16)
        play.place(WIRELESS_RECEIVER, r)
        play.use(r, sneaking = true)
        val receiver = play.entity<WirelessReceiverBlockEntity>(r)
        assertEquals("Channel: 1", play.reload(receiver).configure(play.player, false).string)
        // An unknown channel of 7 loads as a valid channel.
        assertEquals("Channel: 2", play.reload(receiver) { putInt("Channel", 7) }.configure(play.player, true).string)
        val w = BlockPos(220, 64, 20)
        play.place(LOGIC_WIRE, w)
        click(w, 33)
        val wire = play.entity<LogicWireBlockEntity>(w)
        assertEquals(33, play.reload(wire).limit)
        // A negative limit loads as 1.
        assertEquals(1, play.reload(wire) { putInt("Limit", -5) }.limit)
        val t = BlockPos(220, 64, 24)
        play.place(THRESHOLD_CONVERTER, t)
        click(t, 72)
        assertEquals(72, play.reload(play.entity<ThresholdConverterBlockEntity>(t)).getThresholdPercent())
    }
}
