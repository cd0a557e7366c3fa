// Stand-in for Minecraft's ServerPlayer: opens menus and, with a client running, shows them on it.
package net.minecraft.server.level;

import java.util.OptionalInt;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.inventory.MenuAccess;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;

public class ServerPlayer extends Player {
    public final ServerPlayerGameMode gameMode = new ServerPlayerGameMode(this);
    private int containerCounter;

    public ServerPlayer(ServerLevel level) { super(level); }

    public ServerLevel serverLevel() { return (ServerLevel) level(); }

    /**
     * Makes the server menu through the provider; with a client started, the client builds its own
     * copy through the MenuType, opens the registered screen on it and, from then on, receives the
     * server menu's data slots (the client's game mode now talks to this player).
     */
    public OptionalInt openMenu(MenuProvider provider) {
        if (provider == null) return OptionalInt.empty();
        if (containerMenu != null) closeContainer();
        containerCounter = containerCounter % 100 + 1;
        AbstractContainerMenu menu = provider.createMenu(containerCounter, getInventory(), this);
        if (menu == null) return OptionalInt.empty();
        containerMenu = menu;
        Minecraft mc = Minecraft.getInstance();
        if (mc != null) {
            mc.gameMode.serverPlayer = this;
            MenuAccess<?> screen = MenuScreens.create(menu.getType(), mc, containerCounter, new Inventory(this), provider.getDisplayName());
            if (screen != null) menu.setRemote(screen.getMenu());
        }
        return OptionalInt.of(containerCounter);
    }

    /** Closes the open menu, and the client's screen showing it. */
    public void closeContainer() {
        if (containerMenu == null) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc != null && mc.gameMode.serverPlayer == this && mc.screen instanceof MenuAccess<?> shown
            && shown.getMenu().containerId == containerMenu.containerId) mc.setScreen(null);
        containerMenu = null;
    }

    /** The per-tick menu work: send changed data slots, close a menu that is no longer valid. */
    public void tick() {
        if (containerMenu == null) return;
        containerMenu.broadcastChanges();
        if (!containerMenu.stillValid(this)) closeContainer();
    }
}
