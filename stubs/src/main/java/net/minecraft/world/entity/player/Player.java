// Stand-in for Minecraft's Player: inventory, hands, the open menu and a record of client messages.
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {
    /** Stand-in record of every displayClientMessage, in order. */
    public final List<Component> messages = new ArrayList<>();
    /** The open menu; null when none is open (the game keeps its inventory menu there instead). */
    public AbstractContainerMenu containerMenu;
    private final Inventory inventory = new Inventory(this);

    protected Player(Level level) { super(level); }

    public Inventory getInventory() { return inventory; }

    public void displayClientMessage(Component message, boolean actionBar) { messages.add(message); }

    public ItemStack getItemInHand(InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? inventory.getSelected() : inventory.getItem(Inventory.SLOT_OFFHAND);
    }

    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        inventory.setItem(hand == InteractionHand.MAIN_HAND ? inventory.selected : Inventory.SLOT_OFFHAND, stack);
    }

    /** True when the block at pos is within the 4.5-block interaction range plus buffer of the eyes (1.62 above the feet). */
    public boolean canInteractWithBlock(BlockPos pos, double buffer) {
        double ex = getX(), ey = getY() + 1.62, ez = getZ();
        double dx = Math.max(Math.max(pos.getX() - ex, ex - (pos.getX() + 1)), 0);
        double dy = Math.max(Math.max(pos.getY() - ey, ey - (pos.getY() + 1)), 0);
        double dz = Math.max(Math.max(pos.getZ() - ez, ez - (pos.getZ() + 1)), 0);
        double reach = 4.5 + buffer;
        return dx * dx + dy * dy + dz * dz < reach * reach;
    }
}
