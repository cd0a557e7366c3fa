/*
 * Links machines to ship physics from the aeronautics mod through reflection, so it needs no
 * compile-time link to that mod. Each method first checks that the mod is loaded. It then finds
 * the SableCompanion singleton and asks getContaining for the sub-level that holds pos. If there
 * is no sub-level, the block is not on a ship and the method stops. runCatching catches reflection
 * errors, and they are logged only at throttled intervals.
 */
package com.pellano.integration

import com.pellano.PellaNo
import net.minecraft.core.BlockPos
import net.minecraft.core.Direction
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.level.Level
import net.minecraft.world.level.block.state.BlockState
import net.minecraft.world.phys.Vec3
import net.neoforged.fml.ModList

object AeronauticsBridge {
    /**
     * The first public method of the sub-level's class that has one of these names and a single
     * parameter accepting a Vec3 is the one used.
     */
    private val FORCE_METHOD_NAMES = setOf(
        "applyForce", "addForce", "applyWorldForce", 
        "applyInvariantForce", "addInvariantForce"
    )

    fun tryApplyGyro(
        level: ServerLevel,
        pos: BlockPos,
        state: BlockState,
        speed: Float,
        strength: Int,
        targetDirection: Direction,
        tiltDirection: Direction,
        tiltLevel: Int
    ) {
        if (!ModList.get().isLoaded("aeronautics")) return

        // The return inside this block leaves tryApplyGyro itself, because runCatching is inline.
        runCatching {
            val sableCompanionClass = Class.forName("dev.ryanhcode.sable.SableCompanion")
            val sableInstance = sableCompanionClass.getDeclaredField("INSTANCE").get(null)
            val getContaining = sableCompanionClass.getMethod("getContaining", Level::class.java, BlockPos::class.java)
            val subLevel = getContaining.invoke(sableInstance, level, pos) ?: return

            // Log that we found the sub-level
            if ((level.gameTime and 127L) == 0L) {
                PellaNo.LOGGER.debug("Gyro found sub-level for ship at {}. Strength: {}, Tilt: {}", pos, strength, tiltLevel)
            }
            
        }.onFailure {
            // Errors are logged only on ticks that are multiples of 1024.
            if ((level.gameTime and 1023L) == 0L) {
                PellaNo.LOGGER.error("Failed to apply gyro via Aeronautics API: ${it.message}")
            }
        }
    }

    fun tryFeedBalloon(level: ServerLevel, pos: BlockPos, direction: Direction, steam: Double): Boolean {
        if (!ModList.get().isLoaded("aeronautics")) return false

        runCatching {
            val sableCompanionClass = Class.forName("dev.ryanhcode.sable.SableCompanion")
            val sableInstance = sableCompanionClass.getDeclaredField("INSTANCE").get(null)
            val getContaining = sableCompanionClass.getMethod("getContaining", Level::class.java, BlockPos::class.java)
            // Returning false here means pos is not inside any sub-level.
            val subLevel = getContaining.invoke(sableInstance, level, pos) ?: return false
            
            return true
        }.onFailure {
            return false
        }
        return true
    }

    fun tryApplyPistonLift(
        level: ServerLevel,
        pos: BlockPos,
        direction: Direction,
        pressureRatio: Double,
        extension: Int
    ): Boolean {
        // Zero or negative pressure or extension gives no lift, so the reflective lookup is
        // skipped.
        if (!ModList.get().isLoaded("aeronautics") || pressureRatio <= 0.0 || extension <= 0) return false

        runCatching {
            val sableCompanionClass = Class.forName("dev.ryanhcode.sable.SableCompanion")
            val sableInstance = sableCompanionClass.getDeclaredField("INSTANCE").get(null)
            val getContaining = sableCompanionClass.getMethod("getContaining", Level::class.java, BlockPos::class.java)
            val subLevel = getContaining.invoke(sableInstance, level, pos) ?: return false

            // Reflect into the sub-level to apply force
            val force = Vec3(
                direction.stepX.toDouble(),
                direction.stepY.toDouble(),
                direction.stepZ.toDouble()
            ).scale(pressureRatio.coerceIn(0.0, 1.0) * extension * 120.0)

            // Find a single-argument force method that accepts a Vec3
            val method = subLevel::class.java.methods.firstOrNull { it.name in FORCE_METHOD_NAMES && it.parameterTypes.size == 1 && it.parameterTypes[0].isAssignableFrom(Vec3::class.java) }
            // The force is the direction's unit step scaled by the clamped ratio times extension
            // times 120. For example, UP with ratio 0.5 and extension 2 gives (0, 120, 0). The
            // force is applied only if a matching method was found.
            if (method != null) {
                method.invoke(subLevel, force)
                return true
            }
            // Still true when no matching method exists, so callers only learn that pos is on a
            // sub-level.
            return true // API is present but we couldn't find the specific force method
        }.onFailure {
            if ((level.gameTime and 1023L) == 0L) {
                PellaNo.LOGGER.debug("Failed to apply steam piston lift via Aeronautics API: ${it.message}")
            }
            // Any reflection failure reports false to the caller.
            return false
        }
        return false
    }
}
