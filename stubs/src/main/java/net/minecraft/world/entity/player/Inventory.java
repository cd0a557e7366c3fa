// Stand-in for Minecraft's player Inventory: 36 main slots, 4 armour slots and the offhand (slot 40).
package net.minecraft.world.entity.player;

import java.util.Arrays;
import net.minecraft.world.item.ItemStack;

public class Inventory {
    public static final int SLOT_OFFHAND = 40;
    public final Player player;
    public int selected;
    private final ItemStack[] items = new ItemStack[41];

    public Inventory(Player player) {
        this.player = player;
        Arrays.fill(items, ItemStack.EMPTY);
    }

    /**
     * Slot 41 or above throws here; the game returns an empty stack.
     */
    public ItemStack getItem(int slot) { return items[slot]; }

    public void setItem(int slot, ItemStack stack) { items[slot] = stack; }

    public ItemStack getSelected() { return items[selected]; }
}
