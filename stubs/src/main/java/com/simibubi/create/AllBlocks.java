// Stand-in for Create's block list: the Create blocks the mod looks up, registered under create:* on class init.
package com.simibubi.create;

import com.simibubi.create.content.fluids.tank.FluidTankBlock;
import com.simibubi.create.content.kinetics.fan.EncasedFanBlock;
import com.simibubi.create.content.processing.burner.BlazeBurnerBlock;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;

public final class AllBlocks {
    /**
     * Fields here are the blocks themselves, registered when the class loads; Create's are
     * BlockEntry wrappers read through get().
     */
    public static final BlazeBurnerBlock BLAZE_BURNER = register("blaze_burner", new BlazeBurnerBlock(BlockBehaviour.Properties.of()));
    public static final EncasedFanBlock ENCASED_FAN = register("encased_fan", new EncasedFanBlock(BlockBehaviour.Properties.of()));
    public static final Block PISTON_EXTENSION_POLE = register("piston_extension_pole", new Block(BlockBehaviour.Properties.of()));
    public static final FluidTankBlock FLUID_TANK = register("fluid_tank", new FluidTankBlock(BlockBehaviour.Properties.of()));

    private AllBlocks() {
    }

    private static <B extends Block> B register(String name, B block) {
        return Registry.register(BuiltInRegistries.BLOCK, ResourceLocation.fromNamespaceAndPath("create", name), block);
    }
}
