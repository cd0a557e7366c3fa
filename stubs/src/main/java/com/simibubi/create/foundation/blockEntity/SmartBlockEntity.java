// Stand-in for Create's SmartBlockEntity: a block entity with behaviours, saved through read/write.
package com.simibubi.create.foundation.blockEntity;

import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public abstract class SmartBlockEntity extends BlockEntity {
    private List<BlockEntityBehaviour> behaviours;

    protected SmartBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public abstract void addBehaviours(List<BlockEntityBehaviour> behaviours);

    /** Asks for the behaviours on the first tick, then ticks each of them. */
    public void tick() {
        // Behaviours are gathered here on the first tick, whereas Create's SmartBlockEntity
        // gathers them in its constructor and keys them by type.
        if (behaviours == null) {
            behaviours = new ArrayList<>();
            addBehaviours(behaviours);
            behaviours.removeIf(b -> b == null);
        }
        for (BlockEntityBehaviour behaviour : behaviours) behaviour.tick();
    }

    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
    }

    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
    }

    @Override
    protected final void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        read(tag, registries, false);
    }

    @Override
    protected final void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        write(tag, registries, false);
    }
}
