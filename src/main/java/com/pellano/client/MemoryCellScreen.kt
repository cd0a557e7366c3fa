/*
 * Shows a grid of storable values 0..LogicLevel.MAX for the memory cell menu, outlines the one
 * equal to menu.stored and sends a clicked value to the server as a menu button id. Unlike the
 * level grids, it starts at 0 and uses 17 columns of 9-pixel cells. gridValueAt must keep the same
 * origin (leftPos + 16, topPos + 28), column count and cell size as renderBg so that the value
 * under the pointer matches the drawn cell.
 */
package com.pellano.client

import com.pellano.logic.LogicLevel
import com.pellano.menu.MemoryCellMenu
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen
import net.minecraft.network.chat.Component
import net.minecraft.world.entity.player.Inventory

class MemoryCellScreen(
    menu: MemoryCellMenu,
    inventory: Inventory,
    title: Component
) : AbstractContainerScreen<MemoryCellMenu>(menu, inventory, title) {
    private val gridColumns = 17
    private val cellSize = 9

    init {
        imageWidth = 184
        imageHeight = 128
        // Moves the inventory label below the panel; renderLabels draws only the title.
        inventoryLabelY = imageHeight + 100
    }

    override fun render(graphics: GuiGraphics, mouseX: Int, mouseY: Int, partialTick: Float) {
        super.render(graphics, mouseX, mouseY, partialTick)
        val hovered = gridValueAt(mouseX, mouseY)
        if (hovered != null) {
            graphics.renderTooltip(font, Component.translatable("screen.pellano.memory_cell.value", hovered), mouseX, mouseY)
        } else {
            renderTooltip(graphics, mouseX, mouseY)
        }
    }

    override fun mouseClicked(mouseX: Double, mouseY: Double, button: Int): Boolean {
        val value = gridValueAt(mouseX.toInt(), mouseY.toInt())
        if (value != null) {
            // The value, including 0, is sent as the button id with the container id; true
            // consumes the click.
            minecraft?.gameMode?.handleInventoryButtonClick(menu.containerId, value)
            return true
        }
        return super.mouseClicked(mouseX, mouseY, button)
    }

    override fun renderBg(graphics: GuiGraphics, partialTick: Float, mouseX: Int, mouseY: Int) {
        graphics.fill(leftPos, topPos, leftPos + imageWidth, topPos + imageHeight, 0xE014171B.toInt())
        graphics.fill(leftPos + 4, topPos + 4, leftPos + imageWidth - 4, topPos + imageHeight - 4, 0xE0232A33.toInt())

        val gridX = leftPos + 16
        val gridY = topPos + 28
        // Because the grid starts at 0, col = value % 17 and row = value / 17 apply directly, with
        // no minus one; value 20 lands in col 3, row 1.
        for (value in 0..LogicLevel.MAX) {
            val col = value % gridColumns
            val row = value / gridColumns
            val x = gridX + col * cellSize
            val y = gridY + row * cellSize
            // Brightness runs from 48 up to 48 + 150 = 198 at value == MAX.
            val intensity = (48 + value * 150 / LogicLevel.MAX).coerceIn(48, 198)
            // Opaque green-blue shade: green = intensity and blue half of it, so 198 gives blue
            // 99.
            val color = 0xFF000000.toInt() or (intensity shl 8) or (intensity / 2)
            graphics.fill(x, y, x + cellSize - 1, y + cellSize - 1, color)
            // A white one-pixel frame marks the currently stored value.
            if (value == menu.stored) {
                graphics.fill(x - 1, y - 1, x + cellSize, y, 0xFFFFFFFF.toInt())
                graphics.fill(x - 1, y + cellSize - 1, x + cellSize, y + cellSize, 0xFFFFFFFF.toInt())
                graphics.fill(x - 1, y - 1, x, y + cellSize, 0xFFFFFFFF.toInt())
                graphics.fill(x + cellSize - 1, y - 1, x + cellSize, y + cellSize, 0xFFFFFFFF.toInt())
            }
        }
        // This text line sits below the grid, which spans 8 rows of 9 pixels from topPos + 28.
        graphics.drawString(font, Component.translatable("screen.pellano.memory_cell.stored", menu.stored), leftPos + 16, topPos + 106, 0xFFB8FFCC.toInt(), false)
    }

    override fun renderLabels(graphics: GuiGraphics, mouseX: Int, mouseY: Int) {
        graphics.drawString(font, title, titleLabelX, titleLabelY, 0xFFE8F0FF.toInt(), false)
    }

    // Maps a screen position to the stored value (0..128) under it, or null outside the grid.
    private fun gridValueAt(mouseX: Int, mouseY: Int): Int? {
        val gridX = leftPos + 16
        val gridY = topPos + 28
        val localX = mouseX - gridX
        val localY = mouseY - gridY
        if (localX < 0 || localY < 0) return null
        val col = localX / cellSize
        val row = localY / cellSize
        // Rows are capped at 8; values past MAX in the last row are rejected below.
        if (col !in 0 until gridColumns || row !in 0 until 8) return null
        // No +1 here, since cell 0 holds value 0. Example: local (30, 10) gives col 3, row 1,
        // value 17 + 3 = 20.
        val value = row * gridColumns + col
        return if (value in 0..LogicLevel.MAX) value else null
    }
}
