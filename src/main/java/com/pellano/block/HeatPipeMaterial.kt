package com.pellano.block

import net.minecraft.util.StringRepresentable

/**
 * Heat pipe tiers. A pipe holds up to 1.25 × maxHeat and is destroyed above maxHeat, so copper
 * holds 1000 and bursts above 800.
 */
enum class HeatPipeMaterial(
    private val id: String,
    val maxHeat: Double,
    val thermalConductivityWeps: Double,
    val heatRetentionFactor: Double,
) : StringRepresentable {
    COPPER("copper", 800.0, 8.0, 1.0),
    IRON("iron", 1600.0, 6.0, 2.0),
    NETHERITE("netherite", 3200.0, 16.0, 4.0);

    override fun getSerializedName(): String = id
}
