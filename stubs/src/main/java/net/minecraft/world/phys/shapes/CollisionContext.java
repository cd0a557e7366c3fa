// Stand-in for Minecraft's CollisionContext: who asks for a shape (only a parameter type here).
package net.minecraft.world.phys.shapes;

public interface CollisionContext {
}
