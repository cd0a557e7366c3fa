/*
 * Applies the effects of a hot block at a given Celsius temperature. Below the damage threshold it
 * does nothing. Above it, each call hurts entities standing on the block. Above the ignition
 * threshold, roughly once per interval it destroys one adjacent planks, logs or wool block and
 * sets fire above it.
 */
package com.pellano.util

import net.minecraft.core.BlockPos
import net.minecraft.core.Direction
import net.minecraft.server.level.ServerLevel
import net.minecraft.tags.BlockTags
import net.minecraft.world.level.block.Block
import net.minecraft.world.level.block.Blocks
import net.minecraft.world.phys.AABB

object ThermalHazards {
    private const val DAMAGE_TEMPERATURE_C = 180.0
    private const val IGNITION_TEMPERATURE_C = 360.0
    private const val IGNITION_INTERVAL_TICKS = 20L

    fun apply(level: ServerLevel, pos: BlockPos, temperatureC: Double) {
        if (temperatureC < DAMAGE_TEMPERATURE_C) return

        // Example: 360 °C gives (360 - 180) / 90 = 2 damage; anything below 270 °C is raised to 1,
        // and anything above 720 °C is capped at 6.
        val damage = ((temperatureC - DAMAGE_TEMPERATURE_C) / 90.0).toFloat().coerceIn(1.0F, 6.0F)
        // This thin slab just above the block's top face catches only entities standing on or
        // touching the surface.
        val affectedBox = AABB(
            pos.x.toDouble(),
            pos.y + 0.95,
            pos.z.toDouble(),
            pos.x + 1.0,
            pos.y + 1.45,
            pos.z + 1.0,
        )
        level.getEntities(null, affectedBox).forEach { entity ->
            entity.hurt(level.damageSources().hotFloor(), damage)
        }

        // The position offset staggers ignition checks between different blocks
        if (temperatureC < IGNITION_TEMPERATURE_C || (level.gameTime + pos.asLong()) % IGNITION_INTERVAL_TICKS != 0L) {
            return
        }

        // Burn at most one flammable neighbour per check
        for (direction in Direction.entries) {
            val targetPos = pos.relative(direction)
            val targetState = level.getBlockState(targetPos)
            if (
                !targetState.`is`(BlockTags.PLANKS) &&
                !targetState.`is`(BlockTags.LOGS) &&
                !targetState.`is`(BlockTags.WOOL)
            ) {
                continue
            }

            // Passing true drops the block's items; fire then goes above it only if that space is
            // empty.
            level.destroyBlock(targetPos, true)
            val firePos = targetPos.above()
            if (level.isEmptyBlock(firePos)) {
                level.setBlock(firePos, Blocks.FIRE.defaultBlockState(), Block.UPDATE_ALL)
            }
            return
        }
    }
}
