package com.pellano.steam

import com.pellano.PellaNo
import net.minecraft.tags.BlockTags
import net.minecraft.tags.TagKey
import net.minecraft.world.level.block.Block

/**
 * Block tags del mod. Por ahora una sola: [STEAM_CONNECTABLE], que declara qué
 * bloques participan en la red de vapor.
 */
object AeroSteamTags {
    /**
     * Resolves to the mod's steam_connectable block tag; tag data files define membership.
     */
    val STEAM_CONNECTABLE: TagKey<Block> = BlockTags.create(PellaNo.id("steam_connectable"))
}
