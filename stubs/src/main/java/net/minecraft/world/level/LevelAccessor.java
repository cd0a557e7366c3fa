// Stand-in for Minecraft's LevelAccessor: the world as seen by shape updates.
package net.minecraft.world.level;

public interface LevelAccessor extends LevelReader {
}
