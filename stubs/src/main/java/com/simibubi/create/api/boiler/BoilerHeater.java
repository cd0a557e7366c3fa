// Stand-in for Create's BoilerHeater: how much heat a block under a boiler gives (-1 none, 0 passive, >0 active).
package com.simibubi.create.api.boiler;

import com.simibubi.create.api.registry.SimpleRegistry;
import com.simibubi.create.content.processing.burner.BlazeBurnerBlock;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

@FunctionalInterface
public interface BoilerHeater {
    float NO_HEAT = -1;
    float PASSIVE_HEAT = 0;
    SimpleRegistry<Block, BoilerHeater> REGISTRY = SimpleRegistry.create();
    TagKey<Block> PASSIVE_HEATERS = BlockTags.create(ResourceLocation.fromNamespaceAndPath("create", "passive_boiler_heaters"));

    float getHeat(Level level, BlockPos pos, BlockState state);

    /** The block's registered heater; else Create's own: a blaze burner by heat level, a passive heater tag; else none. */
    static float findHeat(Level level, BlockPos pos, BlockState state) {
        BoilerHeater heater = REGISTRY.get(state.getBlock());
        if (heater != null) return heater.getHeat(level, pos, state);
        if (state.hasProperty(BlazeBurnerBlock.HEAT_LEVEL)) {
            return switch (state.getValue(BlazeBurnerBlock.HEAT_LEVEL)) {
                case NONE -> NO_HEAT;
                case SMOULDERING -> PASSIVE_HEAT;
                case FADING, KINDLED -> 1;
                case SEETHING -> 2;
            };
        }
        return state.is(PASSIVE_HEATERS) ? PASSIVE_HEAT : NO_HEAT;
    }
}
