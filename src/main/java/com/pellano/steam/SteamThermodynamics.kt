/*
 * Converts SPS pressure to kPa and back. From those conversions it derives saturated and
 * superheated temperatures, mixing results and pressure or cooling effects.
 */
package com.pellano.steam

import kotlin.math.ln
import kotlin.math.log10
import kotlin.math.pow

object SteamThermodynamics {
    private const val ATMOSPHERIC_KPA = 101.325
    private const val KPA_PER_SPS = 2.0

    private const val CELSIUS_TO_KELVIN = 273.15
    private const val GAMMA = 1.33

    // Antoine pressure-temperature correlation for water in mmHg and Celsius.
    private const val A = 8.14019
    private const val B = 1810.94
    private const val C = 244.485

    /**
     * Negative input counts as 0, and the result never drops below 1 kPa; 10 SPS gives 101.325 +
     * 20 = 121.325.
     */
    fun pressureToKpa(pressureSps: Double): Double {
        return (ATMOSPHERIC_KPA + pressureSps.coerceAtLeast(0.0) * KPA_PER_SPS).coerceAtLeast(1.0)
    }

    fun kpaToPressure(kpa: Double): Double {
        return ((kpa - ATMOSPHERIC_KPA) / KPA_PER_SPS).coerceAtLeast(0.0)
    }

    fun saturatedTemperatureC(pressureSps: Double): Double {
        val pressureKpa = pressureToKpa(pressureSps)
        // At 0 SPS this is about 760 mmHg, which gives roughly 100 °C.
        val pressureMmHg = pressureKpa * 7.50061683
        val temperatureC = B / (A - log10(pressureMmHg.coerceAtLeast(0.01))) - C
        return temperatureC.coerceIn(0.0, 600.0)
    }

    fun temperatureAtPressure(baseTemperatureC: Double, pressureSps: Double): Double {
        val saturated = saturatedTemperatureC(pressureSps)
        // Adds 95% of the base temperature's excess over 100 °C.
        val superheated = (baseTemperatureC - 100.0).coerceAtLeast(0.0) * 0.95
        return (saturated + superheated).coerceIn(0.0, 700.0)
    }

    fun mixedTemperatureC(
        existingTemperatureC: Double,
        existingAmount: Double,
        incomingTemperatureC: Double,
        incomingAmount: Double,
    ): Double {
        val current = existingAmount.coerceAtLeast(0.0)
        val incoming = incomingAmount.coerceAtLeast(0.0)
        val total = current + incoming
        // A near-zero total keeps the existing temperature; otherwise the result is an
        // amount-weighted mean, so 100 °C ×10 and 200 °C ×30 give 175.
        if (total <= 0.0001) return existingTemperatureC
        return (existingTemperatureC * current + incomingTemperatureC * incoming) / total
    }

    /**
     * Always measures from atmospheric pressure, not current pressure. A cooling target yields 0
     * because kpaToPressure clamps below atmospheric.
     */
    fun temperatureChangeToPressureDelta(currentTemperatureC: Double, targetTemperatureC: Double): Double {
        val currentK = (currentTemperatureC + CELSIUS_TO_KELVIN).coerceAtLeast(CELSIUS_TO_KELVIN)
        val targetK = (targetTemperatureC + CELSIUS_TO_KELVIN).coerceAtLeast(CELSIUS_TO_KELVIN)
        if (currentK <= 0.0001) return 0.0
        val pressureRatio = targetK / currentK
        val pressureKpa = pressureToKpa(0.0)
        val target = pressureKpa * pressureRatio.pow(GAMMA / (GAMMA - 1.0))
        return kpaToPressure(target) - kpaToPressure(pressureKpa)
    }

    fun coolingFromPressureDrop(beforePressure: Double, afterPressure: Double): Double {
        val before = pressureToKpa(beforePressure)
        val after = pressureToKpa(afterPressure)
        // Only a pressure drop cools, and the cooling grows with the log of the before/after
        // ratio.
        if (after >= before) return 0.0
        return (ln(before / after) * 48.0).coerceAtLeast(0.0)
    }
}
