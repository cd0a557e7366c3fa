package com.pellano

import com.pellano.integration.AeroCapabilities
import com.pellano.integration.CreateBoilerHeatIntegration
import com.pellano.registry.AeroRegistries
import net.minecraft.resources.ResourceLocation
import net.neoforged.bus.api.IEventBus
import net.neoforged.fml.ModContainer
import net.neoforged.fml.common.Mod
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Entry point: NeoForge builds this with the mod bus, and everything the mod adds hangs off it.
 */
@Mod(PellaNo.MOD_ID)
class PellaNo(modBus: IEventBus, container: ModContainer) {
    init {
        AeroRegistries.register(modBus)
        modBus.addListener(RegisterCapabilitiesEvent::class.java, AeroCapabilities::register)
        // Create's boiler heater registry is filled once the registries hold the mod's blocks.
        modBus.addListener(FMLCommonSetupEvent::class.java) { CreateBoilerHeatIntegration.register() }
    }

    companion object {
        const val MOD_ID = "pellano"
        val LOGGER: Logger = LoggerFactory.getLogger(MOD_ID)

        fun id(path: String): ResourceLocation = ResourceLocation.fromNamespaceAndPath(MOD_ID, path)
    }
}
