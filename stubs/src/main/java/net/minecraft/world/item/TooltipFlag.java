// Stand-in for Minecraft's TooltipFlag: how detailed a tooltip is (plain, not advanced, here).
package net.minecraft.world.item;

public interface TooltipFlag {
    TooltipFlag NORMAL = new TooltipFlag() {};
}
