// Stand-in for Minecraft's client: the open screen, the game mode, the font, block colours and block rendering.
package net.minecraft.client;

import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;

public class Minecraft {
    private static Minecraft instance;
    public final MultiPlayerGameMode gameMode = new MultiPlayerGameMode();
    public final Font font = new Font();
    public Screen screen;
    /** Stand-in: the GUI-scaled window size that screens are laid out in. */
    public int guiWidth = 427, guiHeight = 240;
    private final BlockColors blockColors = new BlockColors();
    private final BlockRenderDispatcher blockRenderer = new BlockRenderDispatcher();

    /** The running client, or null when none was started (a dedicated server). */
    public static Minecraft getInstance() { return instance; }

    /** Stand-in: starts a fresh client (the loader calls this for the client side). */
    public static Minecraft start() { return instance = new Minecraft(); }

    /** Stand-in: no client from now on. */
    public static void stop() { instance = null; }

    /** Shows a screen (null closes the current one), laid out for the window size. */
    public void setScreen(Screen next) {
        screen = next;
        if (next != null) next.init(this, guiWidth, guiHeight);
    }

    public BlockColors getBlockColors() { return blockColors; }

    public BlockRenderDispatcher getBlockRenderer() { return blockRenderer; }
}
