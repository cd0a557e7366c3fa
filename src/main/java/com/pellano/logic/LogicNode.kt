/*
 * Exposes a per-side logic level, which LogicNetwork clamps to 0..128.
 */
package com.pellano.logic

import net.minecraft.core.Direction

interface LogicNode {
    fun logicOutputLevel(side: Direction): Int
}
