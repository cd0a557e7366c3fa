// Stand-in for Create's fluid tank block: stacks into a vertical tank whose bottom block is the controller.
package com.simibubi.create.content.fluids.tank;

import com.simibubi.create.AllBlockEntityTypes;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

public class FluidTankBlock extends Block implements EntityBlock {
    /**
     * Defines no block state properties, whereas Create's tank block keeps top, bottom and shape
     * states for joined tanks.
     */
    public FluidTankBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new FluidTankBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        return type == AllBlockEntityTypes.FLUID_TANK ? (l, pos, s, blockEntity) -> ((FluidTankBlockEntity) blockEntity).tick() : null;
    }
}
