// Stand-in for Minecraft's Entity: a position, a facing and a record of the damage it took.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.Direction;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

public abstract class Entity {
    /** Stand-in record of one hurt() call. */
    public record Hurt(DamageSource source, float amount) {}

    public final List<Hurt> hurts = new ArrayList<>();
    private final Level level;
    private double x, y, z;
    private boolean shiftKeyDown;
    private Direction facing = Direction.NORTH, look = Direction.NORTH;

    protected Entity(Level level) { this.level = level; }

    public Level level() { return level; }

    public boolean isShiftKeyDown() { return shiftKeyDown; }
    /** Stand-in setter. */
    public void setShiftKeyDown(boolean sneaking) { shiftKeyDown = sneaking; }

    public boolean hurt(DamageSource source, float amount) {
        hurts.add(new Hurt(source, amount));
        return true;
    }

    public void setPos(double x, double y, double z) { this.x = x; this.y = y; this.z = z; }
    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }

    public AABB getBoundingBox() { return new AABB(x - 0.3, y, z - 0.3, x + 0.3, y + 1.8, z + 0.3); }

    /** The horizontal facing. */
    public Direction getDirection() { return facing; }
    public Direction getNearestViewDirection() { return look; }
    /** Stand-in setter: where the entity looks; a horizontal look also turns its facing. */
    public void setLook(Direction direction) {
        look = direction;
        if (direction.getAxis().isHorizontal()) facing = direction;
    }
}
