// Stand-in for Create's block entity type list, registered under create:* on class init, plus Create's capabilities.
package com.simibubi.create;

import com.simibubi.create.content.fluids.tank.FluidTankBlockEntity;
import com.simibubi.create.content.kinetics.fan.EncasedFanBlockEntity;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;

public final class AllBlockEntityTypes {
    public static final BlockEntityType<EncasedFanBlockEntity> ENCASED_FAN =
            register("encased_fan", BlockEntityType.Builder.of(EncasedFanBlockEntity::new, AllBlocks.ENCASED_FAN).build(null));
    public static final BlockEntityType<FluidTankBlockEntity> FLUID_TANK =
            register("fluid_tank", BlockEntityType.Builder.of(FluidTankBlockEntity::new, AllBlocks.FLUID_TANK).build(null));

    private AllBlockEntityTypes() {
    }

    private static <T extends BlockEntityType<?>> T register(String name, T type) {
        return Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE, ResourceLocation.fromNamespaceAndPath("create", name), type);
    }

    /** Create's own capability: a fluid tank is a fluid handler on every side. */
    public static void registerCapabilities(RegisterCapabilitiesEvent event) {
        event.registerBlockEntity(Capabilities.FluidHandler.BLOCK, FLUID_TANK, (tank, side) -> tank);
    }
}
