// Stand-in for Minecraft's Vec3: an immutable double vector.
package net.minecraft.world.phys;

public class Vec3 {
    public final double x, y, z;

    public Vec3(double x, double y, double z) { this.x = x; this.y = y; this.z = z; }

    public Vec3 scale(double factor) { return new Vec3(x * factor, y * factor, z * factor); }

    @Override public String toString() { return "(" + x + ", " + y + ", " + z + ")"; }
}
