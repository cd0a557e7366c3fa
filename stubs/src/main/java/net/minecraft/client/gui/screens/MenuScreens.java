// Stand-in for Minecraft's MenuScreens: which screen shows which menu type, and opening one.
package net.minecraft.client.gui.screens;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.MenuAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;

public class MenuScreens {
    private static final Map<MenuType<?>, ScreenConstructor<?, ?>> SCREENS = new HashMap<>();

    public static <M extends AbstractContainerMenu, U extends Screen & MenuAccess<M>> void register(MenuType<? extends M> type, ScreenConstructor<M, U> constructor) {
        SCREENS.put(type, constructor);
    }

    /** Makes the client menu through its type, builds the registered screen on it and shows it; null if none is registered. */
    @SuppressWarnings("unchecked")
    public static <T extends AbstractContainerMenu> MenuAccess<T> create(MenuType<T> type, Minecraft minecraft, int containerId, Inventory inventory, Component title) {
        ScreenConstructor<T, ?> constructor = (ScreenConstructor<T, ?>) SCREENS.get(type);
        if (constructor == null) return null;
        Screen screen = constructor.create(type.create(containerId, inventory), inventory, title);
        minecraft.setScreen(screen);
        return (MenuAccess<T>) screen;
    }

    @FunctionalInterface
    public interface ScreenConstructor<T extends AbstractContainerMenu, U extends Screen & MenuAccess<T>> {
        U create(T menu, Inventory inventory, Component title);
    }
}
