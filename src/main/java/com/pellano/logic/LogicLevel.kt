/*
 * Converts between the 0..128 logic scale and vanilla's 0..15 redstone strength, clamping each
 * input first.
 */
package com.pellano.logic

import kotlin.math.roundToInt

object LogicLevel {
    const val MIN = 0
    const val MAX = 128
    const val HALF = 64

    fun clamp(level: Int) = level.coerceIn(MIN, MAX)

    fun fromRedstone(signal: Int): Int {
        val clamped = signal.coerceIn(0, 15)
        // Signal 7 gives 7/15*128 = 59.73, which rounds to 60.
        return (clamped / 15.0 * MAX).roundToInt()
    }

    fun toRedstone(level: Int): Int {
        val clamped = clamp(level)
        // 60 maps back to 60/128*15 = 7.03, so 7, and every redstone value survives the round trip
        // unchanged.
        return (clamped / MAX.toDouble() * 15.0).roundToInt().coerceIn(0, 15)
    }

    fun percent(level: Int): Int = (clamp(level) / MAX.toDouble() * 100.0).roundToInt().coerceIn(0, 100)
}
