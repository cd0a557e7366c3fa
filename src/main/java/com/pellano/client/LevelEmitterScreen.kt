/*
 * Draws a grid of selectable levels for the level emitter menu and sends the clicked level to the
 * server as a menu button id. renderBg lays out cells 1..LogicLevel.MAX in rows of gridColumns and
 * outlines the one equal to menu.configuredLevel, while valueAt inverts that same layout for
 * tooltips and clicks. Because of this, the grid origin (leftPos + 34, topPos + 26) and cellSize
 * must stay identical in both methods.
 */
package com.pellano.client

import com.pellano.logic.LogicLevel
import com.pellano.menu.LevelEmitterMenu
import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen
import net.minecraft.network.chat.Component
import net.minecraft.world.entity.player.Inventory

class LevelEmitterScreen(
    menu: LevelEmitterMenu,
    inventory: Inventory,
    title: Component
) : AbstractContainerScreen<LevelEmitterMenu>(menu, inventory, title) {
    private val gridColumns = 16
    private val cellSize = 8

    init {
        imageWidth = 196
        imageHeight = 138
        // Moves the inventory label well below the panel; renderLabels draws only the title in any
        // case.
        inventoryLabelY = imageHeight + 100
    }

    override fun render(graphics: GuiGraphics, mouseX: Int, mouseY: Int, partialTick: Float) {
        super.render(graphics, mouseX, mouseY, partialTick)
        // A hovered grid cell shows its level tooltip in place of the usual slot tooltip, so the
        // two never overlap.
        val hovered = valueAt(mouseX, mouseY)
        if (hovered != null) {
            graphics.renderTooltip(font, Component.translatable("screen.pellano.level_emitter.level_value", hovered), mouseX, mouseY)
        } else {
            renderTooltip(graphics, mouseX, mouseY)
        }
    }

    override fun mouseClicked(mouseX: Double, mouseY: Double, button: Int): Boolean {
        val value = valueAt(mouseX.toInt(), mouseY.toInt())
        if (value != null) {
            // The level itself is the button id, sent with the container id to the server-side
            // menu. Returning true consumes the click so the base screen does not handle it too.
            minecraft?.gameMode?.handleInventoryButtonClick(menu.containerId, value)
            return true
        }
        return super.mouseClicked(mouseX, mouseY, button)
    }

    override fun renderBg(graphics: GuiGraphics, partialTick: Float, mouseX: Int, mouseY: Int) {
        graphics.fill(leftPos, topPos, leftPos + imageWidth, topPos + imageHeight, 0xE014181B.toInt())
        graphics.fill(leftPos + 4, topPos + 4, leftPos + imageWidth - 4, topPos + imageHeight - 4, 0xE0222A31.toInt())

        val gridX = leftPos + 34
        val gridY = topPos + 26
        for (value in 1..LogicLevel.MAX) {
            val col = (value - 1) % gridColumns
            val row = (value - 1) / gridColumns
            val x = gridX + col * cellSize
            val y = gridY + row * cellSize
            // Brightness rises linearly with level from 52; at value == MAX it is 52 + 145 = 197.
            val intensity = (52 + value * 145 / LogicLevel.MAX).coerceIn(52, 197)
            // Opaque colour with green = intensity, red two thirds of it and a fixed blue;
            // intensity 197 gives red 131 and green 197.
            val color = 0xFF000000.toInt() or ((intensity * 2 / 3) shl 16) or (intensity shl 8) or 0x24
            // Filling only cellSize - 1 pixels leaves a one-pixel gap between cells.
            graphics.fill(x, y, x + cellSize - 1, y + cellSize - 1, color)
            if (value == menu.configuredLevel) {
                // Four one-pixel white strips frame the selected cell over its gap edges.
                graphics.fill(x - 1, y - 1, x + cellSize, y, 0xFFFFFFFF.toInt())
                graphics.fill(x - 1, y + cellSize - 1, x + cellSize, y + cellSize, 0xFFFFFFFF.toInt())
                graphics.fill(x - 1, y - 1, x, y + cellSize, 0xFFFFFFFF.toInt())
                graphics.fill(x + cellSize - 1, y - 1, x + cellSize, y + cellSize, 0xFFFFFFFF.toInt())
            }
        }
        graphics.drawCenteredString(
            font,
            Component.translatable("screen.pellano.level_emitter.level", menu.configuredLevel),
            leftPos + imageWidth / 2,
            topPos + 16,
            0xFFE8F4FF.toInt()
        )
    }

    override fun renderLabels(graphics: GuiGraphics, mouseX: Int, mouseY: Int) {
        graphics.drawString(font, title, titleLabelX, titleLabelY, 0xFFE8F4FF.toInt(), false)
    }

    // Maps a screen position to the grid level (1..128) under it, or null outside the grid.
    private fun valueAt(mouseX: Int, mouseY: Int): Int? {
        val gridX = leftPos + 34
        val gridY = topPos + 26
        val localX = mouseX - gridX
        val localY = mouseY - gridY
        if (localX < 0 || localY < 0) return null
        val col = localX / cellSize
        val row = localY / cellSize
        // Rows are capped at 8, so only the first 8 * gridColumns levels can be hovered or
        // clicked. Example: local (20, 9) gives col 2, row 1, value 16 + 2 + 1 = 19, the same cell
        // renderBg draws for 19.
        if (col !in 0 until gridColumns || row !in 0 until 8) return null
        val value = row * gridColumns + col + 1
        return if (value in 1..LogicLevel.MAX) value else null
    }
}
