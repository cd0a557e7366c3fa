// Stand-in for Minecraft's Fluid: a fluid kind with its one fluid state.
package net.minecraft.world.level.material;

import net.minecraft.core.registries.BuiltInRegistries;

public abstract class Fluid {
    private final FluidState defaultState = new FluidState(this);

    public final FluidState defaultFluidState() { return defaultState; }

    @Override public String toString() { return BuiltInRegistries.FLUID.getKey(this).toString(); }
}
