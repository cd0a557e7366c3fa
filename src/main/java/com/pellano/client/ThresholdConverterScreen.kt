/*
 * Shows a 10 by 10 grid of threshold cells numbered 1 to 100, next to readouts of the menu's
 * threshold, input level, input percent and output signal. Clicking a cell sends its number to the
 * menu as an inventory button id, and the cell matching the menu's thresholdPercent is outlined.
 * renderBg and thresholdAt each compute the same grid origin from the shared cell size and column
 * count, so a layout change in one must be made in the other.
 */
package com.pellano.client

import com.pellano.menu.ThresholdConverterMenu
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen
import net.minecraft.network.chat.Component
import net.minecraft.world.entity.player.Inventory

class ThresholdConverterScreen(menu: ThresholdConverterMenu, inventory: Inventory, title: Component) :
    AbstractContainerScreen<ThresholdConverterMenu>(menu, inventory, title) {

    private val columns = 10
    private val cell = 12

    init {
        imageWidth = 200
        imageHeight = 152
        // Pushes the inventory label below the panel; renderLabels is overridden and draws only
        // the title.
        inventoryLabelY = imageHeight + 100
    }

    override fun render(graphics: GuiGraphics, mouseX: Int, mouseY: Int, partialTick: Float) {
        super.render(graphics, mouseX, mouseY, partialTick)
        // A grid cell under the cursor shows its threshold value in place of the usual slot
        // tooltip.
        val hovered = thresholdAt(mouseX, mouseY)
        if (hovered != null) {
            graphics.renderTooltip(font, Component.translatable("screen.pellano.threshold_converter.threshold_value", hovered), mouseX, mouseY)
        } else {
            renderTooltip(graphics, mouseX, mouseY)
        }
    }

    override fun mouseClicked(mouseX: Double, mouseY: Double, button: Int): Boolean {
        val threshold = thresholdAt(mouseX.toInt(), mouseY.toInt())
        if (threshold != null) {
            // The click is consumed even when minecraft or gameMode is null, so the slot handling
            // in super never sees it.
            minecraft?.gameMode?.handleInventoryButtonClick(menu.containerId, threshold)
            return true
        }
        return super.mouseClicked(mouseX, mouseY, button)
    }

    override fun renderBg(graphics: GuiGraphics, partialTick: Float, mouseX: Int, mouseY: Int) {
        graphics.fill(leftPos, topPos, leftPos + imageWidth, topPos + imageHeight, 0xE0101318.toInt())
        graphics.fill(leftPos + 4, topPos + 4, leftPos + imageWidth - 4, topPos + imageHeight - 4, 0xE0242A31.toInt())

        val gridX = leftPos + 14
        val gridY = topPos + 26
        for (value in 1..100) {
            val col = (value - 1) % columns
            val row = (value - 1) / columns
            val x = gridX + col * cell
            val y = gridY + row * cell
            // Brightness climbs from 61 at value 1 to 200 at value 100, with value 50 giving 130.
            // Green is three quarters of that and blue stays fixed at 0x18.
            val intensity = (60 + value * 140 / 100).coerceIn(60, 200)
            val color = (0xFF shl 24) or (intensity shl 16) or ((intensity * 3 / 4) shl 8) or 0x18
            // Each cell is filled 10 pixels square, which leaves a 2 pixel gap before the next
            // one.
            graphics.fill(x, y, x + cell - 2, y + cell - 2, color)
            if (value == menu.thresholdPercent) {
                // Four one-pixel strips, lying in the gap around the cell, outline the selected
                // threshold.
                val white = 0xFFFFFFFF.toInt()
                graphics.fill(x - 1, y - 1, x + cell - 1, y, white)
                graphics.fill(x - 1, y + cell - 2, x + cell - 1, y + cell - 1, white)
                graphics.fill(x - 1, y - 1, x, y + cell - 1, white)
                graphics.fill(x + cell - 2, y - 1, x + cell - 1, y + cell - 1, white)
            }
        }

        val textX = leftPos + 142
        var textY = topPos + 26
        graphics.drawString(font, Component.translatable("screen.pellano.threshold_converter.threshold", menu.thresholdPercent), textX, textY, 0xFFE5B067.toInt(), false)
        textY += 12
        graphics.drawString(font, Component.translatable("screen.pellano.threshold_converter.input_level", menu.inputLevel), textX, textY, 0xFFB7E8FF.toInt(), false)
        textY += 12
        graphics.drawString(font, Component.translatable("screen.pellano.threshold_converter.input_percent", menu.inputPercent), textX, textY, 0xFFB7FFD2.toInt(), false)
        textY += 12
        graphics.drawString(font, Component.translatable("screen.pellano.threshold_converter.output_rs", menu.outputSignal), textX, textY, 0xFFFFC0C0.toInt(), false)
    }

    override fun renderLabels(graphics: GuiGraphics, mouseX: Int, mouseY: Int) {
        graphics.drawString(font, title, titleLabelX, titleLabelY, 0xFFEAEAF0.toInt(), false)
    }

    /** Threshold value (1..100) under the grid at the given mouse position, or null. */
    private fun thresholdAt(mouseX: Int, mouseY: Int): Int? {
        val gridX = leftPos + 14
        val gridY = topPos + 26
        // Integer division truncates toward zero, so points just left of or above the grid would
        // land in column or row 0; the explicit mouseX and mouseY checks reject them. The gap to
        // the right of and below a cell still selects that cell.
        val col = (mouseX - gridX) / cell
        val row = (mouseY - gridY) / cell
        if (mouseX < gridX || mouseY < gridY || col !in 0 until columns || row !in 0 until 10) return null
        // Row 2, column 3 gives 2 * 10 + 3 + 1 = 24.
        val value = row * columns + col + 1
        return if (value in 1..100) value else null
    }
}
