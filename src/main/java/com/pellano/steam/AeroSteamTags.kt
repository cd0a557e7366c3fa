package com.pellano.steam

import com.pellano.PellaNo
import net.minecraft.tags.BlockTags
import net.minecraft.tags.TagKey
import net.minecraft.world.level.block.Block

/**
 * The mod's block tags. For now just one: [STEAM_CONNECTABLE], which declares which
 * blocks take part in the steam network.
 */
object AeroSteamTags {
    /**
     * Resolves to the mod's steam_connectable block tag; tag data files define membership.
     */
    val STEAM_CONNECTABLE: TagKey<Block> = BlockTags.create(PellaNo.id("steam_connectable"))
}
