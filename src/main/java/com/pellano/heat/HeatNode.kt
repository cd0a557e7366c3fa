/*
 * Heat store whose receive and extract calls report the amount actually moved.
 */
package com.pellano.heat

interface HeatNode {
    val heat: Double
    val heatCapacity: Double
    fun receiveHeat(amount: Double): Double
    fun extractHeat(amount: Double): Double
}
