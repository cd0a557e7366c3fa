package com.pellano.steam

import net.minecraft.core.Direction

/**
 * [SteamConnectable] marca algo que puede conectarse a la red de vapor por
 * alguno de sus lados.
 */
public interface SteamConnectable {

    /**
     * ¿Puede conectarse por vapor hacia [side]?
     */
    public fun canConnectSteam(side: Direction): Boolean
}
