/*
 * Lets a block entity refuse heat connections on chosen sides.
 */
package com.pellano.heat

import net.minecraft.core.Direction

interface HeatConnectable {
    fun canConnectHeat(side: Direction): Boolean
}
