// Stand-in for Create's FluidTankBlockEntity: a column of tanks (8 buckets each) whose bottom block holds the fluid and the boiler.
package com.simibubi.create.content.fluids.tank;

import com.simibubi.create.AllBlockEntityTypes;
import com.simibubi.create.api.boiler.BoilerHeater;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;

public class FluidTankBlockEntity extends SmartBlockEntity implements IFluidHandler {
    public static final int CAPACITY_PER_BLOCK = 8000;

    public BoilerData boiler = new BoilerData();
    /**
     * Fluid is kept on the controller entity itself; Create keeps it in a separate tank object
     * that a capability exposes.
     */
    private FluidStack fluid = FluidStack.EMPTY;

    public FluidTankBlockEntity(BlockPos pos, BlockState state) {
        super(AllBlockEntityTypes.FLUID_TANK, pos, state);
    }

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
    }

    /** The controller refreshes its boiler every tick. */
    @Override
    public void tick() {
        super.tick();
        if (level != null && !level.isClientSide && getControllerBE() == this) {
            updateBoilerTemperature();
            updateBoilerState();
        }
    }

    /** The lowest tank of the contiguous column this tank belongs to. */
    public FluidTankBlockEntity getControllerBE() {
        // Walks down through tank entities on every call; Create stores the controller position
        // and joins tanks into multiblocks up to three wide.
        FluidTankBlockEntity controller = this;
        while (level != null && level.getBlockEntity(controller.getBlockPos().below()) instanceof FluidTankBlockEntity below) controller = below;
        return controller;
    }

    /** Number of tank blocks in the column. */
    public int getTotalTankSize() {
        FluidTankBlockEntity controller = getControllerBE();
        int size = 1;
        while (level != null && level.getBlockEntity(controller.getBlockPos().relative(Direction.UP, size)) instanceof FluidTankBlockEntity) size++;
        return size;
    }

    /** Asks the heater under the column's bottom: above 0 is active heat, 0 is passive heat. */
    public void updateBoilerTemperature() {
        FluidTankBlockEntity controller = getControllerBE();
        if (level == null) return;
        BlockPos under = controller.getBlockPos().below();
        float heat = BoilerHeater.findHeat(level, under, level.getBlockState(under));
        controller.boiler.activeHeat = heat > 0 ? (int) heat : 0;
        controller.boiler.passiveHeat = heat == 0;
    }

    /** Measures the water supply from the water the column holds. */
    public void updateBoilerState() {
        FluidTankBlockEntity controller = getControllerBE();
        FluidStack held = controller.fluid;
        controller.boiler.waterSupply = !held.isEmpty() && held.getFluid() == Fluids.WATER ? held.getAmount() / 1000f : 0;
    }

    public FluidStack getFluid(int tank) {
        return getControllerBE().fluid;
    }

    @Override
    public int getTanks() {
        return 1;
    }

    @Override
    public FluidStack getFluidInTank(int tank) {
        return getFluid(tank);
    }

    @Override
    public int getTankCapacity(int tank) {
        // Capacity is 8000 mB times column height only; Create also multiplies by the tank's width
        // squared.
        return CAPACITY_PER_BLOCK * getTotalTankSize();
    }

    @Override
    public boolean isFluidValid(int tank, FluidStack stack) {
        return true;
    }

    @Override
    public int fill(FluidStack resource, FluidAction action) {
        FluidTankBlockEntity controller = getControllerBE();
        FluidStack held = controller.fluid;
        if (resource.isEmpty() || !held.isEmpty() && held.getFluid() != resource.getFluid()) return 0;
        int accepted = Math.min(resource.getAmount(), getTankCapacity(0) - held.getAmount());
        if (action.execute() && accepted > 0) {
            controller.fluid = new FluidStack(resource.getFluid(), held.getAmount() + accepted);
            controller.setChanged();
        }
        return accepted;
    }

    @Override
    public FluidStack drain(FluidStack resource, FluidAction action) {
        FluidStack held = getControllerBE().fluid;
        if (resource.isEmpty() || held.isEmpty() || held.getFluid() != resource.getFluid()) return FluidStack.EMPTY;
        return drain(resource.getAmount(), action);
    }

    @Override
    public FluidStack drain(int maxDrain, FluidAction action) {
        FluidTankBlockEntity controller = getControllerBE();
        FluidStack held = controller.fluid;
        int drained = Math.min(Math.max(maxDrain, 0), held.getAmount());
        if (drained == 0) return FluidStack.EMPTY;
        if (action.execute()) {
            controller.fluid = drained == held.getAmount() ? FluidStack.EMPTY : new FluidStack(held.getFluid(), held.getAmount() - drained);
            controller.setChanged();
        }
        return new FluidStack(held.getFluid(), drained);
    }
}
