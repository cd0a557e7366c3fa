// Stand-in for NeoForge's IEnergyStorage: a store of energy (FE) that can be charged and drawn from.
package net.neoforged.neoforge.energy;

public interface IEnergyStorage {
    int receiveEnergy(int toReceive, boolean simulate);

    int extractEnergy(int toExtract, boolean simulate);

    int getEnergyStored();

    int getMaxEnergyStored();

    boolean canExtract();

    boolean canReceive();
}
