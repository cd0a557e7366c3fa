// Stand-in for Minecraft's BlockEntityRenderers: the renderer provider registered per block entity type.
package net.minecraft.client.renderer.blockentity;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

public class BlockEntityRenderers {
    private static final Map<BlockEntityType<?>, BlockEntityRendererProvider<?>> PROVIDERS = new HashMap<>();

    public static <T extends BlockEntity> void register(BlockEntityType<? extends T> type, BlockEntityRendererProvider<T> provider) {
        PROVIDERS.put(type, provider);
    }

    /** Stand-in: a renderer for the type made with the client's context, or null if none is registered. */
    @SuppressWarnings("unchecked")
    public static <T extends BlockEntity> BlockEntityRenderer<T> create(BlockEntityType<T> type) {
        BlockEntityRendererProvider<T> provider = (BlockEntityRendererProvider<T>) PROVIDERS.get(type);
        if (provider == null) return null;
        Minecraft minecraft = Minecraft.getInstance();
        return provider.create(new BlockEntityRendererProvider.Context(minecraft != null ? minecraft.getBlockRenderer() : new BlockRenderDispatcher()));
    }
}
