// Stand-in for Minecraft's HolderLookup: only the Provider handed to save/load calls.
package net.minecraft.core;

public interface HolderLookup {
    interface Provider {
    }
}
