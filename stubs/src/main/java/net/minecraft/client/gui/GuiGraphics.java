// Stand-in for Minecraft's GuiGraphics: records what a screen draws, in screen coordinates, text resolved.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;
import org.joml.Vector3f;

public class GuiGraphics {
    public record Text(String text, int x, int y, int color, boolean shadow) {}

    public record Fill(int x1, int y1, int x2, int y2, int color) {}

    /** Stand-in records: strings, filled rectangles (hLine included) and tooltips, in drawing order. */
    public final List<Text> texts = new ArrayList<>();
    public final List<Fill> fills = new ArrayList<>();
    public final List<Text> tooltips = new ArrayList<>();
    private final PoseStack pose = new PoseStack();

    public PoseStack pose() { return pose; }

    public void fill(int x1, int y1, int x2, int y2, int color) {
        Vector3f a = at(x1, y1), b = at(x2, y2);
        fills.add(new Fill((int) Math.min(a.x, b.x), (int) Math.min(a.y, b.y), (int) Math.max(a.x, b.x), (int) Math.max(a.y, b.y), color));
    }

    public void hLine(int minX, int maxX, int y, int color) {
        fill(Math.min(minX, maxX), y, Math.max(minX, maxX) + 1, y + 1, color);
    }

    public int drawString(Font font, Component text, int x, int y, int color, boolean dropShadow) {
        return drawString(font, text.getString(), x, y, color, dropShadow);
    }

    public int drawString(Font font, String text, int x, int y, int color, boolean dropShadow) {
        Vector3f p = at(x, y);
        texts.add(new Text(text, (int) p.x, (int) p.y, color, dropShadow));
        return x + font.width(text);
    }

    public void drawCenteredString(Font font, Component text, int x, int y, int color) {
        drawCenteredString(font, text.getString(), x, y, color);
    }

    public void drawCenteredString(Font font, String text, int x, int y, int color) {
        drawString(font, text, x - font.width(text) / 2, y, color, true);
    }

    /**
     * Records the text at the mouse position; Minecraft draws a tooltip box near the cursor
     * instead.
     */
    public void renderTooltip(Font font, Component text, int mouseX, int mouseY) {
        tooltips.add(new Text(text.getString(), mouseX, mouseY, 0xFFFFFFFF, true));
    }

    /** Stand-in: every string drawn, in order. */
    public List<String> strings() { return texts.stream().map(Text::text).toList(); }

    private Vector3f at(int x, int y) {
        return pose.last().pose().transformPosition(new Vector3f(x, y, 0)).add(0.5f, 0.5f, 0).floor();
    }
}
