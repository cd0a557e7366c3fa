/*
 * Shows a pressure valve screen where a dial and readouts mirror the menu, a two-page grid of 256
 * cells picks a threshold, and a button switches the valve mode. Clicks never change the menu
 * here. They only pass a button id through the game mode's inventory button click. thresholdPage
 * is the screen's only own state; scrolling sets it, and both renderThresholdGrid and thresholdAt
 * read it. Those two must keep the same origin, cell size and 128-cell page layout.
 */
package com.pellano.client

import com.pellano.menu.PressureValveMenu
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen
import net.minecraft.network.chat.Component
import net.minecraft.world.entity.player.Inventory
import kotlin.math.roundToInt

class PressureValveScreen(
	menu: PressureValveMenu,
	inventory: Inventory,
	title: Component,
) : AbstractContainerScreen<PressureValveMenu>(menu, inventory, title) {
	/**
	 * 16 columns × 8 rows of 8-pixel cells make a 128×64-pixel grid of 128 thresholds per page.
	 */
	private val gridColumns = 16
	private val cellSize = 8
	/**
	 * Held at 0 or 1 on the client only: page 0 shows thresholds 1–128, and page 1 shows 129–256.
	 */
	private var thresholdPage = 0

	init {
		imageWidth = 224
		imageHeight = 166
		inventoryLabelY = imageHeight + 100
	}

	override fun render(graphics: GuiGraphics, mouseX: Int, mouseY: Int, partialTick: Float) {
		super.render(graphics, mouseX, mouseY, partialTick)
		// Over a grid cell, the threshold tooltip takes the place of the usual slot tooltip.
		thresholdAt(mouseX, mouseY)?.let {
			graphics.renderTooltip(font, Component.translatable("screen.pellano.pressure_valve.threshold_value", it), mouseX, mouseY)
		} ?: renderTooltip(graphics, mouseX, mouseY)
	}

	/**
	 * Any mouse button counts. The grid is tested first, so a point inside both the grid and the
	 * mode button sends a threshold. The threshold number itself serves as the button id. The
	 * click is consumed even when minecraft or gameMode is null.
	 */
	override fun mouseClicked(mouseX: Double, mouseY: Double, button: Int): Boolean {
		val value = thresholdAt(mouseX.toInt(), mouseY.toInt())
		if (value != null) {
			minecraft?.gameMode?.handleInventoryButtonClick(menu.containerId, value)
			return true
		}
		if (isModeButton(mouseX.toInt(), mouseY.toInt())) {
			minecraft?.gameMode?.handleInventoryButtonClick(menu.containerId, PressureValveMenu.MODE_BUTTON)
			return true
		}
		return super.mouseClicked(mouseX, mouseY, button)
	}

	override fun mouseScrolled(mouseX: Double, mouseY: Double, scrollX: Double, scrollY: Double): Boolean {
		// The bounds are the grid's pixels: 84 + 127 = 211 and 78 + 63 = 141.
		if (leftPos + 84 <= mouseX.toInt() && mouseX.toInt() <= leftPos + 211 &&
			topPos + 78 <= mouseY.toInt() && mouseY.toInt() <= topPos + 141
		) {
			// A positive scrollY moves toward page 0. toInt() truncates, so a delta smaller than 1
			// leaves the page unchanged.
			thresholdPage = (thresholdPage - scrollY.toInt()).coerceIn(0, 1)
			return true
		}
		return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY)
	}

	override fun renderBg(graphics: GuiGraphics, partialTick: Float, mouseX: Int, mouseY: Int) {
		graphics.fill(leftPos, topPos, leftPos + imageWidth, topPos + imageHeight, 0xE0191713.toInt())
		graphics.fill(leftPos + 4, topPos + 4, leftPos + imageWidth - 4, topPos + imageHeight - 4, 0xE02B241B.toInt())

		renderGauge(graphics, leftPos + 48, topPos + 55, 34, menu.percent)

		val infoX = leftPos + 92
		var y = topPos + 19
		graphics.drawString(
			font,
			Component.translatable("screen.pellano.pressure_valve.pressure", "%.2f".format(menu.pressureHundredths / 100.0)),
			infoX,
			y,
			0xFFE8F4FF.toInt(),
			false,
		)
		y += 11
		graphics.drawString(
			font,
			Component.translatable("screen.pellano.pressure_valve.capacity", "%.2f".format(menu.capacityHundredths / 100.0)),
			infoX,
			y,
			0xFFD8E4EA.toInt(),
			false,
		)
		y += 11
		graphics.drawString(
			font,
			Component.translatable("screen.pellano.pressure_valve.threshold", menu.threshold),
			infoX,
			y,
			0xFFFFE0A8.toInt(),
			false,
		)
		y += 11
		graphics.drawString(
			font,
			Component.translatable("screen.pellano.pressure_valve.percent", menu.percent),
			infoX,
			y,
			0xFFB8E8FF.toInt(),
			false,
		)

		renderThresholdGrid(graphics)
		renderModeButton(graphics)
	}

	override fun renderLabels(graphics: GuiGraphics, mouseX: Int, mouseY: Int) {
		graphics.drawString(font, title, titleLabelX, titleLabelY, 0xFFF0E8D8.toInt(), false)
	}

	private fun renderThresholdGrid(graphics: GuiGraphics) {
		val gridX = leftPos + 84
		val gridY = topPos + 78
		graphics.drawString(font, Component.translatable("screen.pellano.pressure_valve.grid"), gridX, gridY - 12, 0xFFD8C8A8.toInt(), false)
		val start = thresholdPage * 128 + 1
		val end = start + 127
		for (threshold in start..end) {
			val local = threshold - start
			val localX = local % gridColumns
			val localY = local / gridColumns
			val x = gridX + localX * cellSize
			val y = gridY + localY * cellSize
			// Shade rises with the threshold: 1 gives red 52, 128 gives 124, and 256 gives 197.
			// Green is five sixths of red, and blue stays 0x20 from the base colour.
			val red = (52 + threshold * 145 / 256).coerceIn(52, 197)
			val green = (red * 5 / 6)
			// Cells are drawn 7 pixels square, leaving a one-pixel gap on the right and bottom.
			graphics.fill(x, y, x + cellSize - 1, y + cellSize - 1, 0xFF000020.toInt() or (red shl 16) or (green shl 8))
			// The selected threshold gets a white one-pixel frame that lies in the gap around its
			// cell.
			if (threshold == menu.threshold) {
				graphics.fill(x - 1, y - 1, x + cellSize, y, 0xFFFFFFFF.toInt())
				graphics.fill(x - 1, y + cellSize - 1, x + cellSize, y + cellSize, 0xFFFFFFFF.toInt())
				graphics.fill(x - 1, y - 1, x, y + cellSize, 0xFFFFFFFF.toInt())
				graphics.fill(x + cellSize - 1, y - 1, x + cellSize, y + cellSize, 0xFFFFFFFF.toInt())
			}
		}
		graphics.drawString(
			font,
			Component.translatable("screen.pellano.pressure_valve.page", thresholdPage + 1, 2),
			gridX + 74,
			gridY - 12,
			0xFFB0A080.toInt(),
			false,
		)
	}

	private fun renderModeButton(graphics: GuiGraphics) {
		val x = leftPos + 12
		val y = topPos + 132
		graphics.fill(x, y, x + 96, y + 18, 0xFF4E3821.toInt())
		graphics.fill(x + 1, y + 1, x + 95, y + 17, 0xFF7C5429.toInt())
		val text = Component.translatable("message.pellano.valve_mode.${menu.mode.key}")
		graphics.drawCenteredString(font, text, x + 48, y + 5, 0xFFF4DCA8.toInt())
	}

	private fun renderGauge(graphics: GuiGraphics, centerX: Int, centerY: Int, radius: Int, percent: Int) {
		// Stacked discs of radius 34, 30 and 26 form the rim, brass ring and face. Nine ticks 15°
		// apart then span 210° to 330° over the top, and the needle maps the clamped percent ×
		// 1.2° onto that arc, pointing straight up at 50.
		for (dy in -radius..radius) {
			val span = kotlin.math.sqrt((radius * radius - dy * dy).toDouble()).roundToInt()
			graphics.hLine(centerX - span, centerX + span, centerY + dy, 0xFF2B251E.toInt())
		}
		for (dy in -(radius - 4)..(radius - 4)) {
			val span = kotlin.math.sqrt(((radius - 4) * (radius - 4) - dy * dy).toDouble()).roundToInt()
			graphics.hLine(centerX - span, centerX + span, centerY + dy, 0xFFD59B45.toInt())
		}
		for (dy in -(radius - 8)..(radius - 8)) {
			val span = kotlin.math.sqrt(((radius - 8) * (radius - 8) - dy * dy).toDouble()).roundToInt()
			graphics.hLine(centerX - span, centerX + span, centerY + dy, 0xFFEAF7F2.toInt())
		}
		repeat(9) { i ->
			val angle = Math.toRadians(210.0 + i * 15.0)
			val x1 = centerX + (kotlin.math.cos(angle) * (radius - 13)).roundToInt()
			val y1 = centerY + (kotlin.math.sin(angle) * (radius - 13)).roundToInt()
			val x2 = centerX + (kotlin.math.cos(angle) * (radius - 7)).roundToInt()
			val y2 = centerY + (kotlin.math.sin(angle) * (radius - 7)).roundToInt()
			drawLine(graphics, x1, y1, x2, y2, 0xFF202020.toInt())
		}
		val needleAngle = Math.toRadians(210.0 + (percent.coerceIn(0, 100) * 1.2))
		val needleX = centerX + (kotlin.math.cos(needleAngle) * (radius - 14)).roundToInt()
		val needleY = centerY + (kotlin.math.sin(needleAngle) * (radius - 14)).roundToInt()
		drawLine(graphics, centerX, centerY, needleX, needleY, 0xFFB42020.toInt())
		graphics.fill(centerX - 2, centerY - 2, centerX + 3, centerY + 3, 0xFF303030.toInt())
	}

	/**
	 * Bresenham line for all octants, with one 1×1 fill per pixel and both endpoints drawn.
	 */
	private fun drawLine(graphics: GuiGraphics, x0: Int, y0: Int, x1: Int, y1: Int, color: Int) {
		var x = x0
		var y = y0
		val dx = kotlin.math.abs(x1 - x0)
		val dy = -kotlin.math.abs(y1 - y0)
		val sx = if (x0 < x1) 1 else -1
		val sy = if (y0 < y1) 1 else -1
		var err = dx + dy
		while (true) {
			graphics.fill(x, y, x + 1, y + 1, color)
			if (x == x1 && y == y1) return
			val e2 = 2 * err
			if (e2 >= dy) {
				err += dy
				x += sx
			}
			if (e2 <= dx) {
				err += dx
				y += sy
			}
		}
	}

	private fun thresholdAt(mouseX: Int, mouseY: Int): Int? {
		val gridX = leftPos + 84
		val gridY = topPos + 78
		val x = mouseX - gridX
		val y = mouseY - gridY
		// Integer division truncates toward zero, so without this check offsets from −1 to −7
		// would still map to column or row 0.
		if (x < 0 || y < 0) return null
		val localX = x / cellSize
		val localY = y / cellSize
		if (localX !in 0 until gridColumns || localY !in 0 until 8) return null
		// For example, on page 1 a mouse 20 px right of and 9 px below the grid origin gives
		// column 2 and row 1, so 128 + 16 + 2 + 1 = 147. Gap pixels count toward the cell to their
		// left or above.
		return (thresholdPage * 128 + localY * gridColumns + localX + 1).takeIf { it in 1..256 }
	}

	private fun isModeButton(mouseX: Int, mouseY: Int): Boolean {
		val x = leftPos + 12
		val y = topPos + 132
		// Inclusive ranges make the hit area 97×19, one pixel wider and taller than the 96×18
		// fill.
		return mouseX in x..(x + 96) && mouseY in y..(y + 18)
	}
}
