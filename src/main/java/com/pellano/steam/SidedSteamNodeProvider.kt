package com.pellano.steam

import net.minecraft.core.Direction

/**
 * Un BlockEntity que tiene un [SteamNode] independiente por lado:
 * [steamNodeForSide] devuelve el nodo de ese lado, o `null` si no hay.
 */
interface SidedSteamNodeProvider {
    /**
     * Called per side; null means that side has no steam node.
     */
    fun steamNodeForSide(side: Direction): SteamNode?
}
