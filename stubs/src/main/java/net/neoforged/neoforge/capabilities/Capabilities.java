// Stand-in for NeoForge's Capabilities: the block capabilities the mod asks for.
package net.neoforged.neoforge.capabilities;

import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;

public final class Capabilities {
    private Capabilities() {
    }

    public static final class EnergyStorage {
        public static final BlockCapability<net.neoforged.neoforge.energy.IEnergyStorage, Direction> BLOCK =
                BlockCapability.createSided(ResourceLocation.fromNamespaceAndPath("neoforge", "energy"),
                        net.neoforged.neoforge.energy.IEnergyStorage.class);
    }

    public static final class FluidHandler {
        public static final BlockCapability<IFluidHandler, Direction> BLOCK =
                BlockCapability.createSided(ResourceLocation.fromNamespaceAndPath("neoforge", "fluid_handler"), IFluidHandler.class);
    }
}
