package com.pellano.steam

import net.minecraft.core.Direction

/**
 * [SteamConnectable] marks something that can join the steam network on
 * some of its sides.
 */
interface SteamConnectable {

    /**
     * Can it connect for steam toward [side]?
     */
    fun canConnectSteam(side: Direction): Boolean
}
