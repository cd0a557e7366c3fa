// Stand-in for Minecraft's ChatFormatting: text styles applied to components.
package net.minecraft;

public enum ChatFormatting {
    RED
}
