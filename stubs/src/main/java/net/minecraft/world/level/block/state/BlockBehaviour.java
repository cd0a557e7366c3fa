// Stand-in for Minecraft's BlockBehaviour: the overridable block hooks, Properties, and the state base that calls the hooks.
package net.minecraft.world.level.block.state;

import com.mojang.serialization.MapCodec;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public abstract class BlockBehaviour {
    protected final Properties properties;

    protected BlockBehaviour(Properties properties) { this.properties = properties; }

    protected abstract MapCodec<? extends Block> codec();

    protected RenderShape getRenderShape(BlockState state) { return RenderShape.MODEL; }
    protected boolean isSignalSource(BlockState state) { return false; }
    protected int getSignal(BlockState state, BlockGetter level, BlockPos pos, Direction direction) { return 0; }
    protected int getDirectSignal(BlockState state, BlockGetter level, BlockPos pos, Direction direction) { return 0; }
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) { return Shapes.block(); }
    protected FluidState getFluidState(BlockState state) { return Fluids.EMPTY.defaultFluidState(); }

    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        return InteractionResult.PASS;
    }

    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player,
                                              InteractionHand hand, BlockHitResult hit) {
        return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
    }

    protected BlockState updateShape(BlockState state, Direction direction, BlockState neighborState, LevelAccessor level,
                                     BlockPos pos, BlockPos neighborPos) {
        return state;
    }

    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighborBlock, BlockPos neighborPos, boolean movedByPiston) {
    }

    public static class Properties {
        boolean air, replaceable;
        PushReaction pushReaction = PushReaction.NORMAL;

        public static Properties of() { return new Properties(); }

        /**
         * Here air() also makes the block replaceable, whereas in Minecraft air() sets only the
         * air flag and replaceable() is called apart.
         */
        public Properties air() { air = true; replaceable = true; return this; }
        public Properties replaceable() { replaceable = true; return this; }
        public Properties pushReaction(PushReaction reaction) { pushReaction = reaction; return this; }
    }

    public abstract static class BlockStateBase {
        private final Block owner;
        private final Map<Property<?>, Comparable<?>> values;

        protected BlockStateBase(Block owner, Map<Property<?>, Comparable<?>> values) {
            this.owner = owner;
            this.values = values;
        }

        protected abstract BlockState asState();

        public Block getBlock() { return owner; }
        public boolean hasProperty(Property<?> property) { return values.containsKey(property); }

        public <T extends Comparable<T>> T getValue(Property<T> property) {
            Comparable<?> value = values.get(property);
            if (value == null) throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + this);
            return property.getValueClass().cast(value);
        }

        public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> property, V value) {
            Comparable<?> current = values.get(property);
            if (current == null) throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + this);
            if (!property.getPossibleValues().contains(value))
                throw new IllegalArgumentException("Cannot set property " + property + " to " + value + " on " + this);
            if (current.equals(value)) return asState();
            Map<Property<?>, Comparable<?>> changed = new LinkedHashMap<>(values);
            changed.put(property, value);
            // Each change builds a new BlockState, whereas Minecraft returns the one shared state
            // for those values, so states here must be compared with equals, not ==.
            return new BlockState(owner, java.util.Collections.unmodifiableMap(changed));
        }

        public boolean is(Block block) { return owner == block; }
        public boolean is(TagKey<Block> tag) { return tag.contains(BuiltInRegistries.BLOCK.getKey(owner)); }
        public boolean isAir() { return owner.properties.air; }
        public boolean canBeReplaced() { return owner.properties.replaceable; }
        public boolean hasBlockEntity() { return owner instanceof EntityBlock; }
        public PushReaction getPistonPushReaction() { return owner.properties.pushReaction; }
        public FluidState getFluidState() { return owner.getFluidState(asState()); }
        public int getSignal(BlockGetter level, BlockPos pos, Direction direction) { return owner.getSignal(asState(), level, pos, direction); }

        public InteractionResult useWithoutItem(Level level, Player player, BlockHitResult hit) {
            return owner.useWithoutItem(asState(), level, hit.getBlockPos(), player, hit);
        }

        public ItemInteractionResult useItemOn(ItemStack stack, Level level, Player player, InteractionHand hand, BlockHitResult hit) {
            return owner.useItemOn(stack, asState(), level, hit.getBlockPos(), player, hand, hit);
        }

        public BlockState updateShape(Direction direction, BlockState neighborState, LevelAccessor level, BlockPos pos, BlockPos neighborPos) {
            return owner.updateShape(asState(), direction, neighborState, level, pos, neighborPos);
        }

        public void handleNeighborChanged(Level level, BlockPos pos, Block neighborBlock, BlockPos neighborPos, boolean movedByPiston) {
            owner.neighborChanged(asState(), level, pos, neighborBlock, neighborPos, movedByPiston);
        }

        /**
         * Equality compares owner and values; Minecraft keeps identity equality, since each
         * combination of values has a single instance there.
         */
        @Override public boolean equals(Object o) {
            return o instanceof BlockStateBase s && s.owner == owner && s.values.equals(values);
        }
        @Override public int hashCode() { return Objects.hash(System.identityHashCode(owner), values); }

        @SuppressWarnings({"unchecked", "rawtypes"})
        @Override public String toString() {
            String props = values.entrySet().stream()
                .map(e -> e.getKey().getName() + "=" + ((Property) e.getKey()).getName((Comparable) e.getValue()))
                .collect(Collectors.joining(","));
            return "Block{" + BuiltInRegistries.BLOCK.getKey(owner) + "}" + (props.isEmpty() ? "" : "[" + props + "]");
        }
    }
}
