// Stand-in for Minecraft's FeatureFlagSet: an opaque set of enabled feature flags (menu types take one).
package net.minecraft.world.flag;

public final class FeatureFlagSet {
    FeatureFlagSet() {}
}
