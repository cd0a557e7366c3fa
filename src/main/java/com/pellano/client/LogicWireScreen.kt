/*
 * Lets the player pick a wire output limit from a grid of levels 1..LogicLevel.MAX and shows the
 * menu's input, output and limit levels as text beside it. renderBg draws the grid and outlines
 * the cell equal to menu.outputLimit, and valueAt inverts that layout so hovering shows a tooltip
 * and clicking sends the level as a menu button id. The grid origin (leftPos + 84, topPos + 32)
 * and cellSize must match in both methods, or clicks would land on the wrong level.
 */
package com.pellano.client

import com.pellano.logic.LogicLevel
import com.pellano.menu.LogicWireMenu
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen
import net.minecraft.network.chat.Component
import net.minecraft.world.entity.player.Inventory

class LogicWireScreen(
    menu: LogicWireMenu,
    inventory: Inventory,
    title: Component
) : AbstractContainerScreen<LogicWireMenu>(menu, inventory, title) {
    private val gridColumns = 16
    private val cellSize = 8

    init {
        imageWidth = 224
        imageHeight = 150
        // Moves the inventory label below the panel; only the title is drawn by renderLabels.
        inventoryLabelY = imageHeight + 100
    }

    override fun render(graphics: GuiGraphics, mouseX: Int, mouseY: Int, partialTick: Float) {
        super.render(graphics, mouseX, mouseY, partialTick)
        val hovered = valueAt(mouseX, mouseY)
        if (hovered != null) {
            // The grid tooltip replaces the slot tooltip while the pointer is over a cell.
            graphics.renderTooltip(font, Component.translatable("screen.pellano.logic_wire.limit_value", hovered), mouseX, mouseY)
        } else {
            renderTooltip(graphics, mouseX, mouseY)
        }
    }

    override fun mouseClicked(mouseX: Double, mouseY: Double, button: Int): Boolean {
        val value = valueAt(mouseX.toInt(), mouseY.toInt())
        if (value != null) {
            // The chosen limit is passed as the button id with the container id; the outline only
            // moves once the menu reports the new outputLimit.
            minecraft?.gameMode?.handleInventoryButtonClick(menu.containerId, value)
            return true
        }
        return super.mouseClicked(mouseX, mouseY, button)
    }

    override fun renderBg(graphics: GuiGraphics, partialTick: Float, mouseX: Int, mouseY: Int) {
        graphics.fill(leftPos, topPos, leftPos + imageWidth, topPos + imageHeight, 0xE014171B.toInt())
        graphics.fill(leftPos + 4, topPos + 4, leftPos + imageWidth - 4, topPos + imageHeight - 4, 0xE0222730.toInt())

        val gridX = leftPos + 84
        val gridY = topPos + 32
        for (value in 1..LogicLevel.MAX) {
            val col = (value - 1) % gridColumns
            val row = (value - 1) / gridColumns
            val x = gridX + col * cellSize
            val y = gridY + row * cellSize
            // Same brightness ramp as the level emitter: 52 at the low end, 197 at value == MAX.
            val intensity = (52 + value * 145 / LogicLevel.MAX).coerceIn(52, 197)
            // Opaque colour with fixed red, blue = intensity and green four fifths of it;
            // intensity 197 gives green 157 and blue 197.
            val color = 0xFF200000.toInt() or ((intensity * 4 / 5) shl 8) or intensity
            graphics.fill(x, y, x + cellSize - 1, y + cellSize - 1, color)
            // A white one-pixel frame marks the current limit.
            if (value == menu.outputLimit) {
                graphics.fill(x - 1, y - 1, x + cellSize, y, 0xFFFFFFFF.toInt())
                graphics.fill(x - 1, y + cellSize - 1, x + cellSize, y + cellSize, 0xFFFFFFFF.toInt())
                graphics.fill(x - 1, y - 1, x, y + cellSize, 0xFFFFFFFF.toInt())
                graphics.fill(x + cellSize - 1, y - 1, x + cellSize, y + cellSize, 0xFFFFFFFF.toInt())
            }
        }

        val infoX = leftPos + 16
        // Three text lines sit 12 pixels apart in the left column, clear of the grid that starts
        // 84 pixels in.
        var infoY = topPos + 28
        graphics.drawString(font, Component.translatable("screen.pellano.logic_wire.input", menu.inputLevel), infoX, infoY, 0xFFB7E8FF.toInt(), false)
        infoY += 12
        graphics.drawString(font, Component.translatable("screen.pellano.logic_wire.output", menu.outputLevel), infoX, infoY, 0xFFB7FFD2.toInt(), false)
        infoY += 12
        graphics.drawString(font, Component.translatable("screen.pellano.logic_wire.limit", menu.outputLimit), infoX, infoY, 0xFFEAC07A.toInt(), false)
    }

    override fun renderLabels(graphics: GuiGraphics, mouseX: Int, mouseY: Int) {
        graphics.drawString(font, title, titleLabelX, titleLabelY, 0xFFE8F0FF.toInt(), false)
    }

    // Maps a screen position to the grid limit (1..128) under it, or null outside the grid.
    private fun valueAt(mouseX: Int, mouseY: Int): Int? {
        val gridX = leftPos + 84
        val gridY = topPos + 32
        val localX = mouseX - gridX
        val localY = mouseY - gridY
        if (localX < 0 || localY < 0) return null
        val col = localX / cellSize
        val row = localY / cellSize
        // Only 8 rows are clickable, so at most 128 cells respond. Example: local (35, 17) gives
        // col 4, row 2, value 32 + 4 + 1 = 37.
        if (col !in 0 until gridColumns || row !in 0 until 8) return null
        val value = row * gridColumns + col + 1
        return if (value in 1..LogicLevel.MAX) value else null
    }
}
