package com.pellano.steam

import net.minecraft.core.Direction

/**
 * A block entity that has a separate [SteamNode] for each side:
 * [steamNodeForSide] returns that side's node, or `null` if there is none.
 */
interface SidedSteamNodeProvider {
    /**
     * Called per side; null means that side has no steam node.
     */
    fun steamNodeForSide(side: Direction): SteamNode?
}
