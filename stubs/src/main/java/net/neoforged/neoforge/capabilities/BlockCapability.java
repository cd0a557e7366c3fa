// Stand-in for NeoForge's BlockCapability: a named capability with the providers registered for it.
package net.neoforged.neoforge.capabilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public final class BlockCapability<T, C> {
    private final ResourceLocation name;
    private final Class<T> typeClass;
    private final Map<Block, List<IBlockCapabilityProvider<T, C>>> byBlock = new HashMap<>();
    private final Map<BlockEntityType<?>, List<ICapabilityProvider<BlockEntity, C, T>>> byType = new HashMap<>();

    private BlockCapability(ResourceLocation name, Class<T> typeClass) {
        this.name = name;
        this.typeClass = typeClass;
    }

    public static <T> BlockCapability<T, Direction> createSided(ResourceLocation name, Class<T> typeClass) {
        return new BlockCapability<>(name, typeClass);
    }

    @Override
    public String toString() {
        return "BlockCapability[" + name + "]";
    }

    synchronized void register(Block block, IBlockCapabilityProvider<T, C> provider) {
        byBlock.computeIfAbsent(block, b -> new ArrayList<>()).add(provider);
    }

    synchronized void register(BlockEntityType<?> type, ICapabilityProvider<BlockEntity, C, T> provider) {
        byType.computeIfAbsent(type, t -> new ArrayList<>()).add(provider);
    }

    /** First non-null answer: providers of the block, then those of the block entity's type, each in registration order. */
    public T getCapability(Level level, BlockPos pos, BlockState state, BlockEntity blockEntity, C context) {
        List<IBlockCapabilityProvider<T, C>> blockProviders;
        List<ICapabilityProvider<BlockEntity, C, T>> typeProviders;
        synchronized (this) {
            // A null state throws here and a null blockEntity skips the type providers, while
            // NeoForge looks both up from the level at pos; every block provider is also tried
            // before any type provider, not in one shared registration order.
            blockProviders = List.copyOf(byBlock.getOrDefault(state.getBlock(), List.of()));
            typeProviders = blockEntity == null ? List.of() : List.copyOf(byType.getOrDefault(blockEntity.getType(), List.of()));
        }
        for (IBlockCapabilityProvider<T, C> provider : blockProviders) {
            T found = provider.getCapability(level, pos, state, blockEntity, context);
            if (found != null) return typeClass.cast(found);
        }
        for (ICapabilityProvider<BlockEntity, C, T> provider : typeProviders) {
            T found = provider.getCapability(blockEntity, context);
            if (found != null) return typeClass.cast(found);
        }
        return null;
    }
}
