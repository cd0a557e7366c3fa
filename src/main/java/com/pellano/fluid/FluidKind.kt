/*
 * Fluid kinds a node can hold; WATER is the only one.
 */
package com.pellano.fluid

enum class FluidKind {
    WATER
}
