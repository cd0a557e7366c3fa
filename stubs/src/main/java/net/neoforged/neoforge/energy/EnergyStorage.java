// Stand-in for NeoForge's EnergyStorage: a plain bounded energy store.
package net.neoforged.neoforge.energy;

public class EnergyStorage implements IEnergyStorage {
    protected final int capacity;
    protected int energy;

    public EnergyStorage(int capacity) {
        this.capacity = capacity;
    }

    @Override
    public int receiveEnergy(int toReceive, boolean simulate) {
        int accepted = Math.max(0, Math.min(capacity - energy, toReceive));
        if (!simulate) energy += accepted;
        return accepted;
    }

    @Override
    public int extractEnergy(int toExtract, boolean simulate) {
        int extracted = Math.max(0, Math.min(energy, toExtract));
        if (!simulate) energy -= extracted;
        return extracted;
    }

    @Override
    public int getEnergyStored() {
        return energy;
    }

    @Override
    public int getMaxEnergyStored() {
        return capacity;
    }

    /**
     * Always true here, whereas NeoForge answers maxExtract > 0, so a zero-capacity store reports
     * false there (canReceive likewise).
     */
    @Override
    public boolean canExtract() {
        return true;
    }

    @Override
    public boolean canReceive() {
        return true;
    }
}
