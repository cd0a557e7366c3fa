// Stand-in for Create's encased fan block entity: a kinetic block entity whose speed a caller sets.
package com.simibubi.create.content.kinetics.fan;

import com.simibubi.create.AllBlockEntityTypes;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class EncasedFanBlockEntity extends KineticBlockEntity {
    public EncasedFanBlockEntity(BlockPos pos, BlockState state) {
        super(AllBlockEntityTypes.ENCASED_FAN, pos, state);
    }

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
    }
}
