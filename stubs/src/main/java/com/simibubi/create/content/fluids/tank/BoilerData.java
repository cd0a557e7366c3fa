// Stand-in for Create's BoilerData: the boiler state of a tank, refreshed by the tank from its heater and its water.
package com.simibubi.create.content.fluids.tank;

public class BoilerData {
    public static final int MAX_HEAT_LEVEL = 18;

    /** Sum of the active heat (levels above 0) of the heaters under the boiler. */
    public int activeHeat;
    /** A heater under the boiler gives passive heat (level 0). */
    public boolean passiveHeat;
    /** Stand-in measure: buckets of water the tank holds; each bucket supports one heat level. */
    public float waterSupply;

    public boolean isActive() {
        return (activeHeat > 0 || passiveHeat) && waterSupply > 0;
    }

    public int getTheoreticalHeatLevel() {
        return Math.min(activeHeat, MAX_HEAT_LEVEL);
    }

    public int getMaxHeatLevelForWaterSupply() {
        return Math.min((int) waterSupply, MAX_HEAT_LEVEL);
    }
}
