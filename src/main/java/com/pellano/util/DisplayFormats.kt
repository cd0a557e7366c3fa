/*
 * Formats a signed rate as text, picking the unit from its absolute size.
 */
package com.pellano.util

object DisplayFormats {
    fun flow(value: Double): String {
        val magnitude = kotlin.math.abs(value)

        return when {
            magnitude >= 1_000.0 -> "%.2f kB/s".format(value / 1_000.0)
            // Example: 0.25 becomes "25.0 cB/s"; zero falls through to the B/s branch.
            magnitude > 0.0 && magnitude < 1.0 -> "%.1f cB/s".format(value * 100.0)
            else -> "%.2f B/s".format(value)
        }
    }
}
