/*
 * Exposes Create fluid-tank boilers as output-only SteamNode sources. steamNodeFor resolves the
 * multiblock controller and wraps it in a CreateBoilerSteamNode. That node computes a generation
 * rate from boiler heat and water and banks it as pressure in a shared map keyed by dimension and
 * controller position. Stored pressure is advanced lazily by the game ticks elapsed whenever
 * pressure is read or steam is extracted, and entries left untouched for a minute are pruned.
 */
package com.pellano.integration

import com.pellano.steam.SteamNode
import com.simibubi.create.api.boiler.BoilerHeater
import com.simibubi.create.content.fluids.tank.FluidTankBlockEntity
import java.util.concurrent.ConcurrentHashMap
import net.minecraft.core.BlockPos
import net.minecraft.core.Direction
import net.minecraft.resources.ResourceLocation
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.level.block.entity.BlockEntity
import net.minecraft.world.level.material.Fluids

object CreateSteamBridge {
    /**
     * Accepts every fluid tank on every side; whether a node exists is decided by steamNodeFor.
     */
    fun canConnect(blockEntity: BlockEntity, side: Direction): Boolean {
        return blockEntity is FluidTankBlockEntity
    }

    fun steamNodeFor(level: ServerLevel, pos: BlockPos, blockEntity: BlockEntity, side: Direction): SteamNode? {
        val tank = blockEntity as? FluidTankBlockEntity ?: return null
        val controller = controllerTank(tank) ?: return null
        val boiler = controller.boiler

        // A node is returned if the boiler is active, has passive heat, or its controller holds
        // water, even when generation then works out to 0.
        if (!boiler.isActive && !boiler.passiveHeat && !hasWater(controller)) {
            return null
        }

        return CreateBoilerSteamNode(level, tank, controller)
    }

    /**
     * A null controller or a RuntimeException both fall back to treating the tank as its own
     * controller.
     */
    private fun controllerTank(tank: FluidTankBlockEntity): FluidTankBlockEntity? {
        return try {
            tank.controllerBE ?: tank
        } catch (_: RuntimeException) {
            tank
        }
    }

    private fun generatedSteamPerSecond(level: ServerLevel, tank: FluidTankBlockEntity, controller: FluidTankBlockEntity): Double {
        val boiler = controller.boiler

        // Periodically refresh Create's boiler heat and water detection; this node only accounts stored steam.
        if (level.gameTime % 20L == 0L) {
            runCatching {
                controller.updateBoilerTemperature()
                controller.updateBoilerState()
            }
        }

        val theoreticalHeat = boiler.getTheoreticalHeatLevel()
        // Takes the strongest of Create's theoretical heat and any heater found directly below the
        // tank or below the controller.
        val detectedHeat = maxOf(
            theoreticalHeat,
            detectHeat(level, tank.blockPos),
            detectHeat(level, controller.blockPos),
        )
        val heat = if (boiler.passiveHeat) maxOf(detectedHeat, 1) else detectedHeat
        val hasWaterSupply = boiler.waterSupply > 0.0f || hasWater(tank) || hasWater(controller)

        if (heat <= 0 || !hasWaterSupply) {
            return 0.0
        }

        // Water seen only in tank contents, with no boiler water supply, caps the heat at 1.
        val waterLimitedHeat = if (boiler.waterSupply > 0.0f) {
            boiler.getMaxHeatLevelForWaterSupply().coerceAtLeast(1)
        } else {
            1
        }
        val effectiveHeat = minOf(heat, waterLimitedHeat).coerceAtLeast(1)
        // Total tank size clamped to 1..64 acts as a multiplier on heat.
        val bonusAir = controller.totalTankSize.coerceAtLeast(1).coerceAtMost(64)

        // For example, effective heat 2 and tank size 8 give 2 × (1 + 8 / 4) = 6 per second; heat
        // 18 at size 64 gives 306, which is clamped to 256.
        return (effectiveHeat * (1.0 + bonusAir / 4.0)).coerceIn(1.0, SOURCE_CAPACITY)
    }

    private fun detectHeat(level: ServerLevel, pos: BlockPos): Int {
        val below = pos.below()
        val state = level.getBlockState(below)
        // Failures from findHeat count as no heat.
        return runCatching { BoilerHeater.findHeat(level, below, state).toInt() }.getOrDefault(0)
    }

    private fun hasWater(tank: FluidTankBlockEntity): Boolean {
        // Only the first fluid slot is checked for water.
        val fluid = tank.getFluid(0)
        return !fluid.isEmpty && fluid.fluid == Fluids.WATER
    }

    private fun boilerSteamTemperatureC(generatedSps: Double): Double {
        // For example, 10 steam per second gives 120 + 96 = 216 °C; rates above about 55 hit the
        // 650 cap.
        return (BASE_STEAM_TEMP_C + generatedSps.coerceAtLeast(0.0) * 9.6)
            .coerceIn(100.0, MAX_STEAM_C)
    }

    /**
     * At 20 ticks per second, entries idle for over 1200 ticks are dropped, checked every 200
     * ticks.
     */
    private const val SOURCE_TTL_TICKS = 20L * 60L
    private const val SOURCE_CLEANUP_INTERVAL_TICKS = 20L * 10L

    private const val SOURCE_CAPACITY = 256.0
    private const val BASE_STEAM_TEMP_C = 120.0
    private const val MAX_STEAM_C = 650.0

    private class CreateBoilerSteamNode(
        private val level: ServerLevel,
        private val tank: FluidTankBlockEntity,
        private val controller: FluidTankBlockEntity,
    ) : SteamNode {
        override val pressure: Double
            get() = sourceState().pressure
        /**
         * SOURCE_CAPACITY bounds both the generation rate and the stored pressure.
         */
        override val steamCapacity: Double = SOURCE_CAPACITY

        /**
         * Accepts no incoming steam.
         */
        override fun receiveSteam(amount: Double): Double = 0.0

        override fun extractSteam(amount: Double): Double {
            if (amount <= 0.0) return 0.0

            val source = sourceState()
            // Removal is limited to what is stored; asking for 50 with 30 stored returns 30 and
            // leaves 0.
            val extracted = amount.coerceAtMost(source.pressure).coerceAtLeast(0.0)
            source.pressure -= extracted
            return extracted
        }

        /**
         * Follows the current generation rate, not the stored pressure.
         */
        override val baseTemperatureC: Double
            get() = boilerSteamTemperatureC(generatedSteamPerSecond(level, tank, controller))

        private fun sourceState(): SourceState {
            cleanupSourceCache()
            val generated = generatedSteamPerSecond(level, tank, controller)
            // Keyed by the controller, so every tank of one boiler draws from the same pool.
            val key = SourceKey(level.dimension().location(), controller.blockPos.asLong())
            return sources.compute(key) { _, existing -> updateSource(generated, existing) }
                ?: SourceState(level.gameTime, 0.0)
        }

        private fun cleanupSourceCache() {
            if (level.gameTime % SOURCE_CLEANUP_INTERVAL_TICKS != 0L) return
            sources.entries.removeIf { (_, state) -> level.gameTime - state.tick > SOURCE_TTL_TICKS }
        }

        private fun updateSource(generated: Double, existing: SourceState?): SourceState {
            // A new entry starts with one second's generation already stored.
            val state = existing ?: SourceState(level.gameTime, generated.coerceIn(0.0, SOURCE_CAPACITY))
            val elapsed = (level.gameTime - state.tick).coerceAtLeast(0L)
            if (elapsed > 0L) {
                // The rate per second times elapsed ticks over 20; for example, 6 per second over
                // 40 ticks adds 12, and repeated calls within one tick add nothing.
                state.pressure = (state.pressure + generated * elapsed / 20.0)
                    .coerceIn(0.0, SOURCE_CAPACITY)
                state.tick = level.gameTime
            }
            return state
        }
    }

    private data class SourceKey(val dimension: ResourceLocation, val pos: Long)
    private data class SourceState(var tick: Long, var pressure: Double)

    private val sources = ConcurrentHashMap<SourceKey, SourceState>()
}
