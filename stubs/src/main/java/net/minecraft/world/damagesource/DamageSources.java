// Stand-in for Minecraft's DamageSources: the level's factory of damage sources.
package net.minecraft.world.damagesource;

public class DamageSources {
    private final DamageSource hotFloor = new DamageSource("hotFloor");

    public DamageSource hotFloor() { return hotFloor; }
}
