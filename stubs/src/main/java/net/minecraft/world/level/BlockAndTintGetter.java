// Stand-in for Minecraft's BlockAndTintGetter: a block getter that block colours may read.
package net.minecraft.world.level;

public interface BlockAndTintGetter extends BlockGetter {
}
