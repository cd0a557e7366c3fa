// Stand-in for Minecraft's AbstractContainerMenu: a slotless menu whose data slots sync to a client copy.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;

public abstract class AbstractContainerMenu {
    public final int containerId;
    private final MenuType<?> menuType;
    // Data slot i is index slotIndex[i] of slotData[i], numbered across every addDataSlots call.
    private final List<ContainerData> slotData = new ArrayList<>();
    private final List<Integer> slotIndex = new ArrayList<>();
    private final List<Integer> sent = new ArrayList<>();
    private AbstractContainerMenu remote;

    protected AbstractContainerMenu(MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
        this.containerId = containerId;
    }

    public MenuType<?> getType() {
        if (menuType == null) throw new UnsupportedOperationException("Unable to construct this menu by type");
        return menuType;
    }

    protected void addDataSlots(ContainerData data) {
        for (int i = 0; i < data.getCount(); i++) {
            slotData.add(data);
            slotIndex.add(i);
        }
    }

    /** Stand-in: how many data slots the menu carries. */
    public int getDataSlotCount() { return slotData.size(); }

    /** Stand-in: reads data slot {@code id}. */
    public int getData(int id) { return slotData.get(id).get(slotIndex.get(id)); }

    public void setData(int id, int value) { slotData.get(id).set(slotIndex.get(id), value); }

    /** Stand-in for the player's connection: from now on this menu's data slots go to {@code remote}. */
    public void setRemote(AbstractContainerMenu remote) {
        this.remote = remote;
        sent.clear();
        broadcastChanges();
    }

    /** Sends every data slot that changed since the last send, as the game's packet does: a signed 16-bit value. */
    public void broadcastChanges() {
        if (remote == null) return;
        for (int id = 0; id < getDataSlotCount(); id++) {
            int value = getData(id);
            if (id < sent.size() && sent.get(id) == value) continue;
            if (id < sent.size()) sent.set(id, value); else sent.add(value);
            if (id < remote.getDataSlotCount()) remote.setData(id, (short) value);
        }
    }

    public abstract boolean stillValid(Player player);

    protected static boolean stillValid(ContainerLevelAccess access, Player player, Block block) {
        return access.evaluate((level, pos) -> level.getBlockState(pos).is(block) && player.canInteractWithBlock(pos, 4.0), true);
    }

    public abstract ItemStack quickMoveStack(Player player, int index);

    public boolean clickMenuButton(Player player, int id) { return false; }
}
