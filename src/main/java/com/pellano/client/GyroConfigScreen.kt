/*
 * Draws a dark panel with six direction buttons for the gyro configuration menu. Pressing a button
 * sends its numeric id, tagged with the menu's container id, through the game mode's inventory
 * button click, so the menu on the other side decides what each id does. The panel size is set in
 * the constructor before init runs. Init then places every button relative to leftPos and topPos.
 */
package com.pellano.client

import com.pellano.menu.GyroConfigMenu

import net.minecraft.client.gui.GuiGraphics
import net.minecraft.client.gui.components.Button
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen
import net.minecraft.core.Direction
import net.minecraft.network.chat.Component
import net.minecraft.world.entity.player.Inventory

class GyroConfigScreen(menu: GyroConfigMenu, inventory: Inventory, title: Component) :
    AbstractContainerScreen<GyroConfigMenu>(menu, inventory, title) {
    init {
        imageWidth = 176
        imageHeight = 104
        // At y 204 the inventory label sits below the 104-pixel panel, so it is not drawn over it.
        inventoryLabelY = imageHeight + 100
    }

    override fun init() {
        super.init()
        // The ids follow the Direction enum order: DOWN 0, UP 1, NORTH 2, SOUTH 3, WEST 4, EAST 5.
        // List order sets the grid instead: UP, NORTH and SOUTH on the first row, and WEST, EAST
        // and DOWN on the second.
        val buttons = listOf(
            Direction.UP to 1,
            Direction.NORTH to 2,
            Direction.SOUTH to 3,
            Direction.WEST to 4,
            Direction.EAST to 5,
            Direction.DOWN to 0
        )
        buttons.forEachIndexed { index, (direction, id) ->
            val x = this.leftPos + 14 + (index % 3) * 50
            val y = this.topPos + 28 + (index / 3) * 26
            addRenderableWidget(
                Button.builder(Component.translatable("direction.pellano.${direction.serializedName}")) {
                    // If the client or its game mode is null, the click does nothing.
                    minecraft?.gameMode?.handleInventoryButtonClick(menu.containerId, id)
                }.bounds(x, y, 46, 20).build()
            )
        }
    }

    override fun render(graphics: GuiGraphics, mouseX: Int, mouseY: Int, partialTick: Float) {
        // super draws the background, then the widgets; the tooltip goes last, above them.
        super.render(graphics, mouseX, mouseY, partialTick)
        renderTooltip(graphics, mouseX, mouseY)
    }

    override fun renderBg(graphics: GuiGraphics, partialTick: Float, mouseX: Int, mouseY: Int) {
        // The outer fill covers the whole panel and the inner fill is inset 4 pixels on each side,
        // so a darker border shows around it.
        graphics.fill(leftPos, topPos, leftPos + imageWidth, topPos + imageHeight, 0xC0101010.toInt())
        graphics.fill(leftPos + 4, topPos + 4, leftPos + imageWidth - 4, topPos + imageHeight - 4, 0xC0303030.toInt())
    }

    override fun renderLabels(graphics: GuiGraphics, mouseX: Int, mouseY: Int) {
        graphics.drawString(font, title, titleLabelX, titleLabelY, 0xFFE0E0E0.toInt(), false)
        // Label coordinates are relative to the panel. This label sits at y 16, above the first
        // button row at y 28.
        graphics.drawString(font, Component.translatable("screen.pellano.gyro.target"), 14, 16, 0xFFB8D6FF.toInt(), false)
    }
}
