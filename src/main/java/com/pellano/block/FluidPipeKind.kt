package com.pellano.block

/**
 * Saved by ordinal, so new kinds go at the end.
 */
enum class FluidPipeKind {
    BASIC,
    COOLING_INPUT,
    COOLING_CORE,
    COOLING_OUTPUT,
}
