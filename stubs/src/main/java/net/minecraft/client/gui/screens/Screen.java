// Stand-in for Minecraft's Screen: a titled screen laid out on init, with widgets that draw and take clicks.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.network.chat.Component;

public abstract class Screen {
    protected final Component title;
    protected Minecraft minecraft;
    protected Font font;
    public int width, height;
    private final List<AbstractWidget> widgets = new ArrayList<>();

    protected Screen(Component title) { this.title = title; }

    public Component getTitle() { return title; }

    /** Lays the screen out for a window of this size: drops old widgets, then runs init(). */
    public final void init(Minecraft minecraft, int width, int height) {
        this.minecraft = minecraft;
        this.font = minecraft.font;
        this.width = width;
        this.height = height;
        widgets.clear();
        init();
    }

    protected void init() {}

    protected <T extends AbstractWidget> T addRenderableWidget(T widget) {
        widgets.add(widget);
        return widget;
    }

    /** The widgets added by init, in order. */
    public List<AbstractWidget> children() { return widgets; }

    /** The background, then the widgets. */
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        renderBackground(graphics, mouseX, mouseY, partialTick);
        for (AbstractWidget widget : widgets) widget.render(graphics, mouseX, mouseY, partialTick);
    }

    /** Dims the world behind the screen. */
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.fill(0, 0, width, height, 0xC0101010);
    }

    /** The first widget under the mouse that takes the click handles it; false when none does. */
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        for (AbstractWidget widget : widgets) if (widget.mouseClicked(mouseX, mouseY, button)) return true;
        return false;
    }

    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) { return false; }
}
