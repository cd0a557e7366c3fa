// Stand-in for Minecraft's WorldBorder: a square around a centre.
package net.minecraft.world.level.border;

import net.minecraft.core.BlockPos;

public class WorldBorder {
    private double size = 5.9999968E7;

    public boolean isWithinBounds(BlockPos pos) {
        double half = size / 2;
        return pos.getX() >= -half && pos.getX() < half && pos.getZ() >= -half && pos.getZ() < half;
    }

    /** Stand-in setter: the side length of the square, centred on 0,0. */
    public void setSize(double size) { this.size = size; }
}
