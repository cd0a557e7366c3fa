package com.pellano.integration

import net.minecraft.core.BlockPos
import net.minecraft.server.level.ServerLevel
import net.neoforged.fml.ModList

object MekanismBridge {
    /**
     * The result is false whether or not Mekanism is loaded.
     */
    fun hasUsableSteam(level: ServerLevel, pos: BlockPos): Boolean {
        if (!ModList.get().isLoaded("mekanism")) {
            return false
        }

        // Mekanism steam is not detected yet, so no usable steam is reported.
        return false
    }
}
