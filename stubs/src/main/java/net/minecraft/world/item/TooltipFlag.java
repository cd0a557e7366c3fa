// Stand-in for Minecraft's TooltipFlag: how detailed a tooltip is (only a parameter type here).
package net.minecraft.world.item;

public interface TooltipFlag {
}
