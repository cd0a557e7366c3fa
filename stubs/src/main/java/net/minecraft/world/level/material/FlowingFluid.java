// Stand-in for Minecraft's FlowingFluid: a fluid that flows (water, lava); flow is not simulated.
package net.minecraft.world.level.material;

public class FlowingFluid extends Fluid {
}
