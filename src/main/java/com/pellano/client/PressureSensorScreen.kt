/*
 * Draws a read-only pressure sensor screen with a dark two-layer panel, a round dial whose needle
 * follows the menu's percent, and four readout lines. Every value is read from the menu on each
 * frame, so the screen keeps no state of its own. renderGauge builds the dial from filled disc
 * rows and draws its ticks and needle through drawLine.
 */
package com.pellano.client

import com.pellano.menu.PressureSensorMenu
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen
import net.minecraft.network.chat.Component
import net.minecraft.world.entity.player.Inventory
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

class PressureSensorScreen(
	menu: PressureSensorMenu,
	inventory: Inventory,
	title: Component,
) : AbstractContainerScreen<PressureSensorMenu>(menu, inventory, title) {
	init {
		imageWidth = 194
		imageHeight = 146
		// Places the inventory label 100 pixels below the panel's bottom edge, outside the area
		// the background fills.
		inventoryLabelY = imageHeight + 100
	}

	override fun render(graphics: GuiGraphics, mouseX: Int, mouseY: Int, partialTick: Float) {
		// Tooltips go last so they sit above the background, panel and slots that super draws.
		super.render(graphics, mouseX, mouseY, partialTick)
		renderTooltip(graphics, mouseX, mouseY)
	}

	override fun renderBg(graphics: GuiGraphics, partialTick: Float, mouseX: Int, mouseY: Int) {
		graphics.fill(leftPos, topPos, leftPos + imageWidth, topPos + imageHeight, 0xE0181714.toInt())
		graphics.fill(leftPos + 4, topPos + 4, leftPos + imageWidth - 4, topPos + imageHeight - 4, 0xE02A241D.toInt())

		renderGauge(graphics, leftPos + 68, topPos + 26, 58, menu.percent)

		// The menu supplies fixed-point integers: 1234 hundredths becomes 12.34, and 215 tenths
		// becomes 21.5.
		val pressure = menu.pressureHundredths / 100.0
		val capacity = menu.capacityHundredths / 100.0
		val temperature = menu.temperatureTenths / 10.0
		graphics.drawString(
			font,
			Component.translatable("screen.pellano.pressure_sensor.pressure", "%.2f".format(pressure)),
			leftPos + 18,
			topPos + 98,
			0xFFE8F4FF.toInt(),
			false,
		)
		graphics.drawString(
			font,
			Component.translatable("screen.pellano.pressure_sensor.capacity", "%.2f".format(capacity)),
			leftPos + 18,
			topPos + 110,
			0xFFD8E4EA.toInt(),
			false,
		)
		graphics.drawString(
			font,
			Component.translatable("screen.pellano.pressure_sensor.percent", menu.percent),
			leftPos + 18,
			topPos + 122,
			0xFFB8E8FF.toInt(),
			false,
		)
		graphics.drawString(
			font,
			Component.translatable("screen.pellano.pressure_sensor.temperature", "%.1f".format(temperature)),
			leftPos + 18,
			topPos + 134,
			0xFFFFD6A0.toInt(),
			false,
		)
	}

	override fun renderLabels(graphics: GuiGraphics, mouseX: Int, mouseY: Int) {
		graphics.drawString(font, title, titleLabelX, titleLabelY, 0xFFF0E8D8.toInt(), false)
	}

	private fun renderGauge(graphics: GuiGraphics, centerX: Int, centerY: Int, radius: Int, percent: Int) {
		val outer = 0xFF2D2922.toInt()
		val brass = 0xFFD59B45.toInt()
		val face = 0xFFE7FAF8.toInt()
		// Fills a disc row by row, and each row dy gets a half-width of round(sqrt(r² − dy²)). For
		// radius 58 the middle row reaches 58 pixels each side and the end rows shrink to a point.
		// The next two discs, at radii 54 and 49, leave rings of the earlier colours.
		for (dy in -radius..radius) {
			val span = sqrt((radius * radius - dy * dy).toDouble()).roundToInt()
			graphics.hLine(centerX - span, centerX + span, centerY + dy, outer)
		}
		for (dy in -(radius - 4)..(radius - 4)) {
			val span = sqrt(((radius - 4) * (radius - 4) - dy * dy).toDouble()).roundToInt()
			graphics.hLine(centerX - span, centerX + span, centerY + dy, brass)
		}
		for (dy in -(radius - 9)..(radius - 9)) {
			val span = sqrt(((radius - 9) * (radius - 9) - dy * dy).toDouble()).roundToInt()
			graphics.hLine(centerX - span, centerX + span, centerY + dy, face)
		}
		// Eleven ticks 12° apart cover 210° to 330°. Screen y grows downward, so this arc runs
		// over the top from upper left to upper right.
		repeat(11) { i ->
			val angle = Math.toRadians(210.0 + i * 12.0)
			val x1 = centerX + (cos(angle) * (radius - 15)).roundToInt()
			val y1 = centerY + (sin(angle) * (radius - 15)).roundToInt()
			val x2 = centerX + (cos(angle) * (radius - 8)).roundToInt()
			val y2 = centerY + (sin(angle) * (radius - 8)).roundToInt()
			drawLine(graphics, x1, y1, x2, y2, 0xFF202020.toInt())
		}
		// Clamping to 0..100 and scaling by 1.2° keeps the needle on the ticks' 120° arc: 0 points
		// to 210°, 50 straight up at 270°, and 100 to 330°.
		val needleAngle = Math.toRadians(210.0 + (percent.coerceIn(0, 100) * 1.2))
		val needleX = centerX + (cos(needleAngle) * (radius - 18)).roundToInt()
		val needleY = centerY + (sin(needleAngle) * (radius - 18)).roundToInt()
		drawLine(graphics, centerX, centerY, needleX, needleY, 0xFFB42020.toInt())
		graphics.fill(centerX - 3, centerY - 3, centerX + 4, centerY + 4, 0xFF303030.toInt())
		graphics.drawCenteredString(font, "SPS", centerX, centerY + 14, 0xFF404040.toInt())
	}

	/**
	 * Integer Bresenham line for every octant, with one 1×1 fill per pixel and both endpoints
	 * drawn. dy is held negative so a single error term balances both axes.
	 */
	private fun drawLine(graphics: GuiGraphics, x0: Int, y0: Int, x1: Int, y1: Int, color: Int) {
		var x = x0
		var y = y0
		val dx = abs(x1 - x0)
		val dy = -abs(y1 - y0)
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
}
