/*
 * Hooks client-only setup into the mod event bus. It pairs seven registered menu types with the
 * screen class that opens for each and attaches renderers to two block entity types. It also
 * installs a tint handler for the heat pipe block. Each handler reads the registry holders with
 * get() when its event fires, rather than when the object is loaded.
 */
package com.pellano.client

import com.pellano.PellaNo
import com.pellano.menu.GyroConfigMenu
import com.pellano.menu.LevelEmitterMenu
import com.pellano.menu.LogicWireMenu
import com.pellano.menu.MemoryCellMenu
import com.pellano.menu.PressureSensorMenu
import com.pellano.menu.PressureValveMenu
import com.pellano.menu.ThresholdConverterMenu
import com.pellano.registry.AeroRegistries
import net.minecraft.client.color.block.BlockColor
import net.neoforged.api.distmarker.Dist
import net.neoforged.bus.api.SubscribeEvent
import net.neoforged.fml.common.EventBusSubscriber
import net.neoforged.neoforge.client.event.EntityRenderersEvent
import net.neoforged.neoforge.client.event.RegisterColorHandlersEvent
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent

@EventBusSubscriber(modid = PellaNo.MOD_ID, bus = EventBusSubscriber.Bus.MOD, value = [Dist.CLIENT])
object AeroClient {
    /**
     * Each constructor reference can act as the screen factory because the screen classes take
     * menu, inventory and title in that order.
     */
    @SubscribeEvent
    @JvmStatic
    fun registerScreens(event: RegisterMenuScreensEvent) {
        event.register(AeroRegistries.GYRO_CONFIG_MENU.get(), ::GyroConfigScreen)
        event.register(AeroRegistries.LEVEL_EMITTER_MENU.get(), ::LevelEmitterScreen)
        event.register(AeroRegistries.LOGIC_WIRE_MENU.get(), ::LogicWireScreen)
        event.register(AeroRegistries.THRESHOLD_CONVERTER_MENU.get(), ::ThresholdConverterScreen)
        event.register(AeroRegistries.PRESSURE_VALVE_MENU.get(), ::PressureValveScreen)
        event.register(AeroRegistries.PRESSURE_SENSOR_MENU.get(), ::PressureSensorScreen)
        event.register(AeroRegistries.MEMORY_CELL_MENU.get(), ::MemoryCellScreen)
    }

    @SubscribeEvent
    @JvmStatic
    fun registerRenderers(event: EntityRenderersEvent.RegisterRenderers) {
        event.registerBlockEntityRenderer(AeroRegistries.GYRO_STABILIZER_ENTITY.get(), ::GyroStabilizerRenderer)
        event.registerBlockEntityRenderer(AeroRegistries.ROTARY_LINEAR_DRIVE_ENTITY.get(), ::RotaryLinearDriveRenderer)
    }

    @SubscribeEvent
    @JvmStatic
    fun registerBlockColors(event: RegisterColorHandlersEvent.Block) {
        // Tint index 1 gets the fixed value 0xE2041B. Every other tint index gets
        // 0xFFFFFFFF.toInt(), which is -1.
        val color = BlockColor { _, _, _, tintIndex ->
            if (tintIndex == 1) 0xE2041B else 0xFFFFFFFF.toInt()
        }
        event.register(color, AeroRegistries.HEAT_PIPE.get())
    }
}
