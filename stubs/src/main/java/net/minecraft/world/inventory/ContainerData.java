// Stand-in for Minecraft's ContainerData: indexed ints that a menu syncs to the client as data slots.
package net.minecraft.world.inventory;

public interface ContainerData {
    int get(int index);

    void set(int index, int value);

    int getCount();
}
