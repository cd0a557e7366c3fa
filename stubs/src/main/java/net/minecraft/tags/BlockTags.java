// Stand-in for Minecraft's BlockTags: block tag keys.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;

public final class BlockTags {
    public static final TagKey<Block> PLANKS = create(ResourceLocation.withDefaultNamespace("planks"));
    public static final TagKey<Block> LOGS = create(ResourceLocation.withDefaultNamespace("logs"));
    public static final TagKey<Block> WOOL = create(ResourceLocation.withDefaultNamespace("wool"));

    public static TagKey<Block> create(ResourceLocation name) { return TagKey.create(Registries.BLOCK, name); }
}
