// Stand-in for Minecraft's BlockPlaceContext: where a block would go, the clicked block if replaceable, else in front of the face.
package net.minecraft.world.item.context;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

public class BlockPlaceContext extends UseOnContext {
    private final BlockPos relativePos;

    public BlockPlaceContext(UseOnContext context) {
        super(context.getLevel(), context.getPlayer(), context.getHand(), context.getItemInHand(), context.getHitResult());
        BlockPos clicked = context.getClickedPos();
        relativePos = getLevel().getBlockState(clicked).canBeReplaced() ? clicked : clicked.relative(getClickedFace());
    }

    @Override public BlockPos getClickedPos() { return relativePos; }

    public boolean canPlace() { return getLevel().getBlockState(relativePos).canBeReplaced(); }

    public Direction getNearestLookingDirection() {
        return getPlayer() == null ? Direction.NORTH : getPlayer().getNearestViewDirection();
    }
}
