// Stand-in for Minecraft's MenuProvider: what ServerPlayer.openMenu asks for a name and a server menu.
package net.minecraft.world;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;

public interface MenuProvider {
    Component getDisplayName();

    AbstractContainerMenu createMenu(int containerId, Inventory playerInventory, Player player);
}
