// Stand-in for Minecraft's Direction: the six block faces in vanilla order.
package net.minecraft.core;

import net.minecraft.util.StringRepresentable;

public enum Direction implements StringRepresentable {
    DOWN(0, -1, 0), UP(0, 1, 0), NORTH(0, 0, -1), SOUTH(0, 0, 1), WEST(-1, 0, 0), EAST(1, 0, 0);

    private final int stepX, stepY, stepZ;

    Direction(int x, int y, int z) { stepX = x; stepY = y; stepZ = z; }

    public int getStepX() { return stepX; }
    public int getStepY() { return stepY; }
    public int getStepZ() { return stepZ; }

    public Axis getAxis() { return stepX != 0 ? Axis.X : stepY != 0 ? Axis.Y : Axis.Z; }

    public Direction getOpposite() {
        return switch (this) {
            case DOWN -> UP; case UP -> DOWN; case NORTH -> SOUTH;
            case SOUTH -> NORTH; case WEST -> EAST; case EAST -> WEST;
        };
    }

    public Direction getClockWise() {
        return switch (this) {
            case NORTH -> EAST; case EAST -> SOUTH; case SOUTH -> WEST; case WEST -> NORTH;
            default -> throw new IllegalStateException("Unable to get Y-rotated facing of " + this);
        };
    }

    public Direction getCounterClockWise() { return getClockWise().getOpposite(); }

    @Override public String getSerializedName() { return name().toLowerCase(java.util.Locale.ROOT); }

    public enum Axis {
        X, Y, Z;

        public boolean isHorizontal() { return this != Y; }
    }
}
