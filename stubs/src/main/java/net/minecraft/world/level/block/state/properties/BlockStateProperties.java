// Stand-in for Minecraft's BlockStateProperties: shared block-state properties.
package net.minecraft.world.level.block.state.properties;

import net.minecraft.core.Direction;

/**
 * Holds only three of Minecraft's many shared properties.
 */
public class BlockStateProperties {
    public static final DirectionProperty FACING = DirectionProperty.create("facing");
    public static final DirectionProperty HORIZONTAL_FACING =
        DirectionProperty.create("facing", Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST);
    public static final IntegerProperty POWER = IntegerProperty.create("power", 0, 15);
}
