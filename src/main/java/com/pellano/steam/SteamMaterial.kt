package com.pellano.steam

/**
 * Material of the steam components; [stronger] gives the next one in the
 * progression.
 */
enum class SteamMaterial(
    val id: String,
    val burstPressure: Double,
    val transferPerTick: Double,
    val heatRetentionFactor: Double,
) {
    COPPER("copper", 64.0, 5.0, 1.0),
    IRON("iron", 128.0, 8.0, 2.0),
    GOLD("gold", 32.0, 3.0, 3.0),
    DIAMOND("diamond", 192.0, 10.0, 5.0),
    NETHERITE("netherite", 256.0, 16.0, 8.0);

    /**
     * GOLD skips IRON and goes to DIAMOND; NETHERITE maps to itself, so repeated calls end there.
     */
    fun stronger(): SteamMaterial = when (this) {
        COPPER -> IRON
        IRON -> DIAMOND
        GOLD -> DIAMOND
        DIAMOND -> NETHERITE
        NETHERITE -> NETHERITE
    }
}
