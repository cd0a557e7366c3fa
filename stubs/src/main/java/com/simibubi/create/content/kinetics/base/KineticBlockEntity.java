// Stand-in for Create's KineticBlockEntity: keeps a rotation speed that a caller sets (no network is rebuilt).
package com.simibubi.create.content.kinetics.base;

import com.simibubi.create.api.equipment.goggles.IHaveGoggleInformation;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public abstract class KineticBlockEntity extends SmartBlockEntity implements IHaveGoggleInformation {
    protected float speed;
    protected float lastStressApplied;

    protected KineticBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public float getSpeed() {
        return speed;
    }

    /** Stand-in only: the speed (RPM, signed) the network would give this block. */
    public void setSpeed(float speed) {
        this.speed = speed;
        setChanged();
    }

    public float getGeneratedSpeed() {
        return 0;
    }

    public float calculateStressApplied() {
        lastStressApplied = 0;
        return lastStressApplied;
    }

    public float calculateAddedStressCapacity() {
        return 0;
    }

    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.read(tag, registries, clientPacket);
        speed = tag.getFloat("Speed");
    }

    @Override
    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.write(tag, registries, clientPacket);
        tag.putFloat("Speed", speed);
    }

    /**
     * Replaces the block state in place. The speed carries over when the kinetic block calls the two
     * states equivalent; otherwise the block leaves its network and stops.
     */
    public static void switchToBlockState(Level level, BlockPos pos, BlockState state) {
        if (level.isClientSide) return;
        BlockState old = level.getBlockState(pos);
        BlockEntity before = level.getBlockEntity(pos);
        float carried = before instanceof KineticBlockEntity kinetic ? kinetic.speed : 0;
        Block block = old.getBlock();
        if (!(block instanceof KineticBlock kineticBlock) || !kineticBlock.areStatesKineticallyEquivalent(old, state)) carried = 0;
        level.setBlock(pos, state, Block.UPDATE_ALL);
        if (level.getBlockEntity(pos) instanceof KineticBlockEntity after) after.setSpeed(carried);
    }
}
