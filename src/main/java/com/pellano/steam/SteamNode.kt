/*
 * Contract for a steam holder: transfer calls return the amount actually moved, and temperatures
 * are derived from pressure unless overridden.
 */
package com.pellano.steam

interface SteamNode {
    val pressure: Double
    val steamCapacity: Double
    val baseTemperatureC: Double
        get() = SteamThermodynamics.saturatedTemperatureC(pressure)
    val steamTemperatureC: Double
        get() = SteamThermodynamics.temperatureAtPressure(baseTemperatureC, pressure)

    fun receiveSteam(amount: Double): Double
    fun extractSteam(amount: Double): Double

    /**
     * By default, incoming heat is ignored.
     */
    fun notifyIncomingTemperature(acceptedAmount: Double, sourceTemperatureC: Double) {
    }
}
