// Stand-in for Minecraft's FluidState: the fluid in a block, if any.
package net.minecraft.world.level.material;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;

public final class FluidState {
    private final Fluid type;

    FluidState(Fluid type) { this.type = type; }

    public boolean isEmpty() { return type == Fluids.EMPTY; }
    public boolean is(TagKey<Fluid> tag) { return tag.contains(BuiltInRegistries.FLUID.getKey(type)); }

    @Override public String toString() { return "FluidState{" + type + "}"; }
}
