// Stand-in for NeoForge's FluidStack: an amount (mB) of one fluid.
package net.neoforged.neoforge.fluids;

import net.minecraft.world.level.material.Fluid;

public final class FluidStack {
    /**
     * EMPTY holds a null fluid here, so getFluid gives null for it; NeoForge gives Fluids.EMPTY.
     */
    public static final FluidStack EMPTY = new FluidStack(null, 0);

    private final Fluid fluid;
    private final int amount;

    public FluidStack(Fluid fluid, int amount) {
        this.fluid = fluid;
        this.amount = Math.max(0, amount);
    }

    public Fluid getFluid() {
        return fluid;
    }

    public int getAmount() {
        return amount;
    }

    public boolean isEmpty() {
        return fluid == null || amount <= 0;
    }

    @Override
    public String toString() {
        return isEmpty() ? "FluidStack.EMPTY" : amount + " mB of " + fluid;
    }
}
