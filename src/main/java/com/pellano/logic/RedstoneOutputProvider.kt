/*
 * Exposes a per-side redstone strength, which LogicNetwork clamps to 0..15 and rescales.
 */
package com.pellano.logic

import net.minecraft.core.Direction

interface RedstoneOutputProvider {
    fun redstoneOutput(side: Direction): Int
}
