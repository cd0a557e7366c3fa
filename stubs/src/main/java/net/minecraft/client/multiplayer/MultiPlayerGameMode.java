// Stand-in for Minecraft's client game mode: sends a menu button click to the server player.
package net.minecraft.client.multiplayer;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.AbstractContainerMenu;

public class MultiPlayerGameMode {
    /** Stand-in for the connection: the server player whose menu this client shows (set by ServerPlayer.openMenu). */
    public ServerPlayer serverPlayer;

    /** What the server does with the click: the open menu with that id, if still valid, handles it; a handled click syncs data slots back. */
    public void handleInventoryButtonClick(int containerId, int buttonId) {
        ServerPlayer player = serverPlayer;
        AbstractContainerMenu menu = player == null ? null : player.containerMenu;
        if (menu == null || menu.containerId != containerId || !menu.stillValid(player)) return;
        if (menu.clickMenuButton(player, buttonId)) menu.broadcastChanges();
    }
}
