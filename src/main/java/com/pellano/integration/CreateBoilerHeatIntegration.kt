/*
 * Registers Create boiler heaters for four blocks. Each heater reads a heat level from the block
 * entity at the given position and falls back to 0 when that entity is missing or of another type.
 */
package com.pellano.integration

import com.pellano.blockentity.HeatOutputPortBlockEntity
import com.pellano.blockentity.HeatSinkBlockEntity
import com.pellano.registry.AeroRegistries
import com.simibubi.create.api.boiler.BoilerHeater

object CreateBoilerHeatIntegration {
    /**
     * Skips repeat registration. It is set only after all four register calls return, so an
     * exception leaves it false.
     */
    @Volatile
    private var registered = false

    fun register() {
        if (registered) return

        BoilerHeater.REGISTRY.register(
            AeroRegistries.HEAT_OUTPUT_PORT.get(),
            BoilerHeater { level, pos, _ ->
                (level.getBlockEntity(pos) as? HeatOutputPortBlockEntity)?.boilerHeatLevel() ?: 0.0f
            }
        )
        BoilerHeater.REGISTRY.register(
            AeroRegistries.ADVANCED_HEAT_OUTPUT_PORT.get(),
            BoilerHeater { level, pos, _ ->
                (level.getBlockEntity(pos) as? HeatOutputPortBlockEntity)?.boilerHeatLevel() ?: 0.0f
            }
        )
        
        // The heat sink and the cooler both read HeatSinkBlockEntity, whose heat level also takes
        // level and pos.
        BoilerHeater.REGISTRY.register(
            AeroRegistries.HEAT_SINK.get(),
            BoilerHeater { level, pos, _ ->
                (level.getBlockEntity(pos) as? HeatSinkBlockEntity)?.boilerHeatLevel(level, pos) ?: 0.0f
            }
        )
        
        BoilerHeater.REGISTRY.register(
            AeroRegistries.COOLER.get(),
            BoilerHeater { level, pos, _ ->
                (level.getBlockEntity(pos) as? HeatSinkBlockEntity)?.boilerHeatLevel(level, pos) ?: 0.0f
            }
        )

        registered = true
    }
}
