package com.pellano.steam

/**
 * Implemented by the block entities that can be repaired with copper.
 */
interface CopperRepairable {
    /**
     * Tries to repair the block with copper. Returns `true` only if something
     * was actually repaired.
     */
    fun repairWithCopper(): Boolean
}
