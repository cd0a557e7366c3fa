/*
 * Contract for fluid holders, whose receive and extract calls return the amount moved.
 */
package com.pellano.fluid

interface FluidNode {
    val fluidKind: FluidKind
    val fluidAmount: Int
    val fluidCapacity: Int

    fun receiveFluid(kind: FluidKind, amount: Int): Int
    fun extractFluid(kind: FluidKind, amount: Int): Int
}
