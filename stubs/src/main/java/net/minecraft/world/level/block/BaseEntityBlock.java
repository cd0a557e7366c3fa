// Stand-in for Minecraft's BaseEntityBlock: an entity block, invisible unless it says otherwise.
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;
import net.minecraft.world.level.block.state.BlockState;

public abstract class BaseEntityBlock extends Block implements EntityBlock {
    protected BaseEntityBlock(Properties properties) { super(properties); }

    @Override protected abstract MapCodec<? extends BaseEntityBlock> codec();

    @Override protected RenderShape getRenderShape(BlockState state) { return RenderShape.INVISIBLE; }
}
