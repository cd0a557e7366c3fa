/*
 * Gives a block entity a separate heat node for each face.
 */
package com.pellano.heat

import net.minecraft.core.Direction

interface SidedHeatNodeProvider {
    fun heatNodeForSide(side: Direction): HeatNode?
}
