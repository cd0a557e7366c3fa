// Stand-in for Create's GeneratingKineticBlockEntity: a source whose speed comes from getGeneratedSpeed.
package com.simibubi.create.content.kinetics.base;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public abstract class GeneratingKineticBlockEntity extends KineticBlockEntity {
    protected GeneratingKineticBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    /** Takes the generated speed as this block's speed (the stand-in has no network to push it into). */
    public void updateGeneratedRotation() {
        float generated = getGeneratedSpeed();
        if (generated != speed) setSpeed(generated);
    }
}
