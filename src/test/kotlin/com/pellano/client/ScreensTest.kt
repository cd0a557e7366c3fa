/*
 * Drives each machine screen as a player would, and defines the Grid and Client helpers the other
 * client tests use. Grid turns a cell index into a point two pixels inside that cell of a panel
 * centred on the GUI. Client opens a screen by using the block and ticking the player, renders
 * into a GuiGraphics to read strings, fills and tooltips, and after each click ticks both level
 * and player so the result is in place before it is checked. Tests set values by clicking cells,
 * scrolling or pressing buttons, and a last test shows clicks just outside a grid and button ids
 * out of range change nothing.
 */
package com.pellano.client

import com.pellano.Play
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
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.components.Button
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen
import net.minecraft.core.BlockPos
import net.minecraft.core.Direction
import net.minecraft.world.level.block.Blocks
import net.neoforged.api.distmarker.Dist
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** A screen's grid: panel size, grid corner inside the panel, columns and cell size. */
internal class Grid(val w: Int, val h: Int, val gx: Int, val gy: Int, val cols: Int, val cell: Int) {
    /**
     * Read on every use, so the positions follow the current GUI size.
     */
    private val mc get() = Minecraft.getInstance()
    val left get() = (mc.guiWidth - w) / 2
    val top get() = (mc.guiHeight - h) / 2
    /**
     * Cells run left to right, then wrap to a new row every cols cells; +2 puts the point inside
     * the cell, not on its edge. VALVE index 19 is column 3, row 1: x = left + 84 + 24 + 2 = left
     * + 110, y = top + 78 + 8 + 2 = top + 88.
     */
    fun x(i: Int) = left + gx + i % cols * cell + 2
    fun y(i: Int) = top + gy + i / cols * cell + 2
}

/**
 * Sixteen columns of 8 pixels; with 8 rows a page holds 128 cells, and on page one index i sets
 * threshold i + 1.
 */
internal val VALVE = Grid(224, 166, 84, 78, 16, 8)
internal val WIRE = Grid(224, 150, 84, 32, 16, 8)
/**
 * Ten columns of 12 pixels; index i sets a threshold of i + 1 percent.
 */
internal val CONVERTER = Grid(200, 152, 14, 26, 10, 12)
/**
 * Index i sets level i + 1, which emitter below relies on.
 */
internal val EMITTER = Grid(196, 138, 34, 26, 16, 8)
/**
 * Seventeen columns of 9 pixels; index i stores the value i, so index 0 stores zero.
 */
internal val MEMORY = Grid(184, 128, 16, 28, 17, 9)

/** The client side as a player sees it: the screen a right-click opens, what it draws, and clicks on it. */
internal class Client {
    val play = Play(Dist.CLIENT)
    // The cast fails if the open screen is not a container screen.
    val screen get() = Minecraft.getInstance().screen as AbstractContainerScreen<*>

    fun open(pos: BlockPos) = play.use(pos).also { play.player.tick() }

    // The mouse defaults to (0, 0), away from the grids, so no tooltip is drawn; passing a cell's
    // point shows that cell's tooltip.
    fun shown(x: Int = 0, y: Int = 0) = GuiGraphics().also { screen.render(it, x, y, 0f) }

    // Button 0 is the left mouse button.
    fun click(x: Int, y: Int) {
        screen.mouseClicked(x.toDouble(), y.toDouble(), 0)
        play.tick()
        play.player.tick()
    }

    fun click(grid: Grid, index: Int) = click(grid.x(index), grid.y(index))

    // Sends a button id straight to the open menu through the game mode, without any hit test on
    // the screen.
    fun button(id: Int) = Minecraft.getInstance().gameMode.handleInventoryButtonClick(screen.menu.containerId, id)

    /** A level emitter powered by a redstone block below it, set to [level] through its own screen. */
    fun emitter(pos: BlockPos, level: Int): BlockPos {
        play.place(MachineKind.LEVEL_EMITTER, pos)
        // The redstone block below powers the emitter.
        play.set(pos.below(), Blocks.REDSTONE_BLOCK.defaultBlockState())
        open(pos)
        // Level n is the cell at index n - 1.
        click(EMITTER, level - 1)
        return pos
    }
}

class ScreensTest {
    private val c = Client()
    private val p = c.play

    /**
     * Places a steam pipe of the given material and puts the given steam into it at once.
     */
    private fun pipe(pos: BlockPos, material: SteamMaterial, steam: Double) =
        p.place(AeroRegistries.STEAM_PIPES.getValue(material to false), pos).also { p.entity<SteamPipeBlockEntity>(it).receiveSteam(steam) }

    @Test
    fun `pressure valve screen shows the valve and sets threshold and mode`() {
        val pos = p.place(MachineKind.PRESSURE_VALVE, BlockPos(0, 64, 0))
        pipe(pos.relative(Direction.WEST), SteamMaterial.IRON, 20.0)
        p.tick(3)
        c.open(pos)
        // The valve kept its threshold of 8 out of the pipe's 20.
        assertEquals(listOf("Pressure: 8.00", "Capacity: 256.00", "Threshold: 8", "Fill: 3%", "Threshold", "Page 1/2", "Overflow", "Pressure Valve"), c.shown().strings())
        val valve = p.entity<PressureValveBlockEntity>(pos)
        // Index 19 on page one sets the threshold to 20.
        c.click(VALVE, 19)
        assertEquals(20, valve.threshold)
        assertTrue("Threshold: 20" in c.shown().strings())
        // With the mouse over cell 19, the only tooltip is that cell's.
        assertEquals(listOf("Set threshold 20"), c.shown(VALVE.x(19), VALVE.y(19)).tooltips.map { it.text })
        // A scroll of -1 over the grid turns to page two.
        c.screen.mouseScrolled(VALVE.x(0).toDouble(), VALVE.y(0).toDouble(), 0.0, -1.0)
        assertTrue("Page 2/2" in c.shown().strings())
        // Page two's first cell is threshold 129, one past page one's 128.
        c.click(VALVE, 0)
        assertEquals(129, valve.threshold)
        // The point (60, 140) from the panel corner is the mode button; each click switches
        // between Overflow and Dump all.
        c.click(VALVE.left + 60, VALVE.top + 140)
        assertEquals(ValveMode.DUMP_ALL, valve.valveMode)
        assertTrue("Dump all" in c.shown().strings())
        c.click(VALVE.left + 60, VALVE.top + 140)
        assertEquals(ValveMode.OVERFLOW, valve.valveMode)
    }

    @Test
    fun `a full valve reaches the screen through the 16-bit data slots`() {
        // A valve facing back takes nothing on its output side, so valve a keeps what it pulls until it is full.
        val a = p.place(MachineKind.PRESSURE_VALVE, BlockPos(0, 64, 0))
        // The second valve faces east, backwards, so it takes nothing from valve a.
        p.place(MachineKind.PRESSURE_VALVE, a.relative(Direction.EAST), Direction.EAST)
        val source = pipe(a.relative(Direction.WEST), SteamMaterial.NETHERITE, 100.0)
        // The source pipe is topped up by 24 each tick for 20 ticks so valve a fills.
        repeat(20) { p.entity<SteamPipeBlockEntity>(source).receiveSteam(24.0); p.tick() }
        c.open(a)
        // The full 256 must reach the screen unchanged, with fill at 100%.
        assertEquals(listOf("Pressure: 256.00", "Capacity: 256.00", "Threshold: 8", "Fill: 100%"), c.shown().strings().take(4))
    }

    @Test
    fun `pressure sensor screen shows what it measures`() {
        val pos = p.place(MachineKind.PRESSURE_SENSOR, BlockPos(0, 65, 0))
        val source = pipe(pos.below(), SteamMaterial.IRON, 32.0)
        p.tick(2)
        c.open(pos)
        // The expected temperature is read from the pipe and formatted to one decimal.
        val temperature = "%.1f".format(p.entity<SteamPipeBlockEntity>(source).steamTemperatureC)
        // The first drawn string is skipped; 32 out of 128 is the 25% fill.
        assertEquals(listOf("Pressure: 32.00", "Capacity: 128.00", "Fill: 25%", "Temperature: $temperature °C"), c.shown().strings().drop(1).take(4))
    }

    @Test
    fun `logic wire screen shows input, output and limit and sets the limit`() {
        val emitter = c.emitter(BlockPos(0, 64, 0), 100)
        val pos = p.place(MachineKind.LOGIC_WIRE, emitter.relative(Direction.EAST))
        // Six ticks so the wire carries the emitter's 100.
        p.tick(6)
        c.open(pos)
        assertEquals(listOf("Input: 100", "Output: 100", "Limit: 128"), c.shown().strings().take(3))
        // Index 39 sets the limit to 40, which cuts the output from 100 to 40.
        c.click(WIRE, 39)
        p.tick(1)
        p.player.tick()
        assertEquals(40, p.entity<LogicWireBlockEntity>(pos).limit)
        assertEquals(listOf("Input: 100", "Output: 40", "Limit: 40"), c.shown().strings().take(3))
        assertEquals(listOf("Set limit 40"), c.shown(WIRE.x(39), WIRE.y(39)).tooltips.map { it.text })
    }

    @Test
    fun `threshold converter screen shows its input and output and sets the threshold`() {
        val emitter = c.emitter(BlockPos(0, 64, 0), 64)
        val pos = p.place(MachineKind.THRESHOLD_CONVERTER, emitter.relative(Direction.EAST))
        p.tick(2)
        c.open(pos)
        // Index 39 sets 40%; the input of 64 reads as 50%, above this threshold and below the 60%
        // set next.
        c.click(CONVERTER, 39)
        assertEquals(40, p.entity<ThresholdConverterBlockEntity>(pos).getThresholdPercent())
        assertEquals(listOf("Threshold: 40%", "Input level: 64", "Input: 50%", "Redstone: 8"), c.shown().strings().take(4))
        c.click(CONVERTER, 59)
        assertEquals(listOf("Threshold: 60%", "Input level: 64", "Input: 50%", "Redstone: 0"), c.shown().strings().take(4))
    }

    @Test
    fun `level emitter screen shows and highlights its level and sets it`() {
        val pos = c.emitter(BlockPos(0, 64, 0), 100)
        assertEquals(100, p.entity<LogicLevelEmitterBlockEntity>(pos).getConfiguredLevel())
        val g = c.shown()
        assertEquals("Level: 100", g.strings().first())
        // Subtracting 2 undoes Grid's inset to give cell 99's top-left corner.
        val x = EMITTER.x(99) - 2
        val y = EMITTER.y(99) - 2
        // A white fill from one pixel left and above the cell to eight pixels right, one pixel
        // high, must be among the fills.
        assertTrue(g.fills.any { it.x1 == x - 1 && it.y1 == y - 1 && it.x2 == x + 8 && it.y2 == y && it.color == -1 })
        // Exactly four white fills are drawn on this screen.
        assertEquals(4, g.fills.count { it.color == -1 })
    }

    @Test
    fun `memory cell screen stores the value clicked, zero included`() {
        val pos = p.place(MachineKind.MEMORY_CELL, BlockPos(0, 64, 0))
        c.open(pos)
        c.click(MEMORY, 77)
        assertEquals(77, p.entity<MemoryCellBlockEntity>(pos).getStored())
        assertEquals("Stored: 77", c.shown().strings().first())
        c.click(MEMORY, 0)
        assertEquals(0, p.entity<MemoryCellBlockEntity>(pos).getStored())
        // Index 128 is the largest value, row 7, column 9 of 17.
        c.click(MEMORY, 128)
        assertEquals(128, p.entity<MemoryCellBlockEntity>(pos).getStored())
    }

    @Test
    fun `gyro screen buttons set the target direction`() {
        val pos = p.place(AeroRegistries.GYRO_STABILIZER, BlockPos(0, 64, 0))
        c.open(pos)
        val gyro = p.entity<GyroStabilizerBlockEntity>(pos)
        val buttons = c.screen.children().map { it as Button }
        assertEquals(listOf("Up", "North", "South", "West", "East", "Down"), buttons.map { it.message.string })
        // Pressed in reverse, Down first and Up last, so every press changes the target.
        for (button in buttons.reversed()) {
            button.onPress()
            // The target's enum name is the button label in capitals.
            assertEquals(button.message.string.uppercase(), gyro.visualTargetDirection.name)
        }
    }

    @Test
    fun `each screen dims the world and draws its panel once a frame`() {
        val kinds = listOf(MachineKind.PRESSURE_VALVE, MachineKind.PRESSURE_SENSOR, MachineKind.LOGIC_WIRE, MachineKind.THRESHOLD_CONVERTER, MachineKind.LEVEL_EMITTER, MachineKind.MEMORY_CELL)
        val blocks = kinds.mapIndexed { i, kind -> p.place(kind, BlockPos(4 * i, 64, 0)) } + p.place(AeroRegistries.GYRO_STABILIZER, BlockPos(24, 64, 0))
        for (pos in blocks) {
            c.open(pos)
            // A fill starting at the screen origin must be drawn exactly once per frame; the
            // screen title names the failing screen.
            assertEquals(1, c.shown().fills.count { it.x1 == 0 && it.y1 == 0 }, c.screen.title.string)
        }
    }

    @Test
    fun `a click beside a grid or a button id out of range changes nothing`() {
        val valve = p.place(MachineKind.PRESSURE_VALVE, BlockPos(0, 64, 0))
        val wire = p.place(MachineKind.LOGIC_WIRE, BlockPos(4, 64, 0))
        val converter = p.place(MachineKind.THRESHOLD_CONVERTER, BlockPos(8, 64, 0))
        val memory = p.place(MachineKind.MEMORY_CELL, BlockPos(12, 64, 0))
        val emitter = p.place(MachineKind.LEVEL_EMITTER, BlockPos(16, 64, 0))
        val gyro = p.place(AeroRegistries.GYRO_STABILIZER, BlockPos(20, 64, 0))
        // A snapshot of every value the clicks below could change.
        fun state() = listOf(
            p.entity<PressureValveBlockEntity>(valve).let { "${it.threshold} ${it.valveMode}" },
            p.entity<LogicWireBlockEntity>(wire).limit,
            p.entity<ThresholdConverterBlockEntity>(converter).getThresholdPercent(),
            p.entity<MemoryCellBlockEntity>(memory).getStored(),
            p.entity<LogicLevelEmitterBlockEntity>(emitter).getConfiguredLevel(),
            p.entity<GyroStabilizerBlockEntity>(gyro).visualTargetDirection,
        )
        val before = state()
        // Each grid with its row count and its largest button id.
        for ((pos, grid, top) in listOf(Triple(valve, VALVE, 8 to 256), Triple(wire, WIRE, 8 to 128),
            Triple(converter, CONVERTER, 10 to 100), Triple(memory, MEMORY, 8 to 128), Triple(emitter, EMITTER, 8 to 128))) {
            c.open(pos)
            // Five pixels left of the first cell's click point is three pixels outside the grid;
            // the next click is the same distance above it.
            c.click(grid.x(0) - 5, grid.y(0))
            c.click(grid.x(0), grid.y(0) - 5)
            // The last column on the first row past the grid's bottom, and then the first row one
            // full width to the right.
            c.click(grid.x(grid.cols - 1), grid.y(grid.cols * top.first))
            c.click(grid.x(0) + grid.cols * grid.cell, grid.y(0))
            // Ids -1, one past the largest, and 1000 go straight to the menu.
            for (id in listOf(-1, top.second + 1, 1000)) c.button(id)
        }
        // The memory cell's last row ends at 128: the cells drawn after it are empty.
        c.open(memory)
        c.click(MEMORY, 130)
        c.open(gyro)
        // Ids 6 and -1 fall outside the gyro's six buttons.
        c.button(6)
        c.button(-1)
        assertEquals(before, state())
        // The gyro's target stays at its starting Up.
        assertEquals(Direction.UP, p.entity<GyroStabilizerBlockEntity>(gyro).visualTargetDirection)
    }
}
