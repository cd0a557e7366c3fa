package com.pellano.integration

import com.pellano.blockentity.CoolingExhaustValveBlockEntity
import com.pellano.blockentity.SteamTurbineBlockEntity
import com.pellano.registry.AeroRegistries
import net.minecraft.core.Direction
import net.minecraft.world.level.block.entity.BlockEntity
import net.neoforged.neoforge.capabilities.Capabilities
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent
import net.neoforged.neoforge.fluids.capability.IFluidHandler

object AeroCapabilities {
    fun register(event: RegisterCapabilitiesEvent) {
        // Every face, including a null direction, gets the same handler: the block entity itself.
        // The cooling pipe machine shares the fluid pipes' type but is no IFluidHandler, so it has
        // none; for the exhaust valve the cast throws if the entity is not an IFluidHandler.
        event.registerBlockEntity(
            Capabilities.FluidHandler.BLOCK,
            AeroRegistries.COOLING_PIPE_ENTITY.get()
        ) { blockEntity: BlockEntity, _: Direction? -> blockEntity as? IFluidHandler }
        event.registerBlockEntity(
            Capabilities.FluidHandler.BLOCK,
            AeroRegistries.COOLING_EXHAUST_VALVE_ENTITY.get()
        ) { blockEntity: CoolingExhaustValveBlockEntity, _: Direction? -> blockEntity as IFluidHandler }
        // The turbine's FE goes out on every face; it takes none in.
        event.registerBlockEntity(
            Capabilities.EnergyStorage.BLOCK,
            AeroRegistries.STEAM_TURBINE_ENTITY.get()
        ) { blockEntity: SteamTurbineBlockEntity, _: Direction? -> blockEntity.energyStorage }
    }
}
