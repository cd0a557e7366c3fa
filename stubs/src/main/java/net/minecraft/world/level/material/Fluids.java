// Stand-in for Minecraft's Fluids: the vanilla fluids, registered on class init.
package net.minecraft.world.level.material;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

/**
 * Lacks Minecraft's flowing water and flowing lava fluids.
 */
public class Fluids {
    public static final Fluid EMPTY = register("empty", new Fluid() {});
    public static final FlowingFluid WATER = register("water", new FlowingFluid());
    public static final FlowingFluid LAVA = register("lava", new FlowingFluid());

    private static <T extends Fluid> T register(String path, T fluid) {
        return Registry.register(BuiltInRegistries.FLUID, ResourceLocation.withDefaultNamespace(path), fluid);
    }
}
