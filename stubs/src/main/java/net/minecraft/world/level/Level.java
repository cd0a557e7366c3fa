// Stand-in for Minecraft's Level: block states, block entities, weather/time, redstone and records of effects.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.capabilities.BlockCapability;

public abstract class Level implements LevelAccessor {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("overworld"));
    private static final HolderLookup.Provider REGISTRIES = new HolderLookup.Provider() {};
    /**
     * Build height is fixed at -64 to 319 here, unlike Minecraft, where the dimension type sets
     * it.
     */
    private static final int MIN_Y = -64, MAX_Y = 320, UPDATE_NEIGHBORS = 1, UPDATE_KNOWN_SHAPE = 16;

    public enum ExplosionInteraction { NONE, BLOCK }

    /** Stand-in records of what the level was asked to do. */
    public record Sound(Player player, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {}
    public record LevelEvent(int type, BlockPos pos, int data) {}
    public record Particle(ParticleOptions type, double x, double y, double z, int count, double xDist, double yDist, double zDist, double speed) {}

    public final boolean isClientSide;
    public final List<Explosion> explosions = new ArrayList<>();
    public final List<Particle> particles = new ArrayList<>();
    public final List<Sound> sounds = new ArrayList<>();
    public final List<LevelEvent> levelEvents = new ArrayList<>();
    /** Stand-in record: states destroyed by destroyBlock(pos, true), whose drops would spawn. */
    public final List<BlockState> drops = new ArrayList<>();
    /** Stand-in record: positions whose block entity asked to be saved (setChanged) since the test last cleared it. */
    public final Set<BlockPos> changedBlockEntities = new HashSet<>();
    /** Stand-in record: the last update tag sent to clients for each position. */
    public final Map<BlockPos, CompoundTag> clientUpdates = new HashMap<>();
    protected final Map<BlockPos, BlockState> states = new HashMap<>();
    protected final Map<BlockPos, BlockEntity> blockEntities = new LinkedHashMap<>();
    protected final List<Entity> entities = new ArrayList<>();
    protected long gameTime, dayTime;
    private boolean raining, thundering;
    private final WorldBorder worldBorder = new WorldBorder();
    private final DamageSources damageSources = new DamageSources();

    protected Level(boolean isClientSide) { this.isClientSide = isClientSide; }

    public ResourceKey<Level> dimension() { return OVERWORLD; }
    public HolderLookup.Provider registryAccess() { return REGISTRIES; }
    public DamageSources damageSources() { return damageSources; }
    public WorldBorder getWorldBorder() { return worldBorder; }

    public long getGameTime() { return gameTime; }
    /** Stand-in setter. */
    public void setDayTime(long time) { dayTime = time; }
    /**
     * Day here is only dayTime mod 24000 below 12000 (25000 gives 1000, so day), unlike Minecraft,
     * which goes by sky darkness, so weather can end the day early there.
     */
    public boolean isDay() { return Math.floorMod(dayTime, 24000L) < 12000; }
    public boolean isRaining() { return raining; }
    public boolean isThundering() { return thundering; }
    /** Stand-in setter. */
    public void setRaining(boolean raining) { this.raining = raining; }
    /** Stand-in setter. */
    public void setThundering(boolean thundering) { this.thundering = thundering; }

    public boolean isOutsideBuildHeight(BlockPos pos) { return pos.getY() < MIN_Y || pos.getY() >= MAX_Y; }
    /**
     * Every position inside build height counts as loaded here, unlike Minecraft, which checks
     * whether its chunk is loaded.
     */
    public boolean isLoaded(BlockPos pos) { return !isOutsideBuildHeight(pos); }

    /** True when no block stands in the column at or above pos. */
    public boolean canSeeSky(BlockPos pos) {
        // Any stored block, even one at pos itself or a see-through one, hides the sky here,
        // unlike Minecraft, which reads sky light.
        return states.keySet().stream().noneMatch(p -> p.getX() == pos.getX() && p.getZ() == pos.getZ() && p.getY() >= pos.getY());
    }

    @Override public BlockState getBlockState(BlockPos pos) { return states.getOrDefault(pos, Blocks.AIR.defaultBlockState()); }

    @Override public BlockEntity getBlockEntity(BlockPos pos) {
        BlockEntity be = blockEntities.get(pos);
        return be == null || be.isRemoved() ? null : be;
    }

    public boolean setBlock(BlockPos pos, BlockState state, int flags) { return setBlock(pos, state, flags, 512); }

    /** Stores the state, swaps or updates the block entity, then updates neighbour shapes and neighbours. */
    public boolean setBlock(BlockPos pos, BlockState state, int flags, int recursionLeft) {
        BlockState old = getBlockState(pos);
        if (isOutsideBuildHeight(pos) || old.equals(state)) return false;
        if (state.isAir()) states.remove(pos); else states.put(pos, state);
        BlockEntity be = blockEntities.get(pos);
        // Neither state's onRemove nor onPlace is called here, unlike Minecraft's setBlock.
        if (be != null && old.getBlock() == state.getBlock()) {
            be.setBlockState(state);
        } else {
            if (be != null) {
                blockEntities.remove(pos);
                be.setRemoved();
            }
            if (state.getBlock() instanceof EntityBlock entityBlock) {
                BlockEntity created = entityBlock.newBlockEntity(pos, state);
                if (created != null) {
                    created.setLevel(this);
                    blockEntities.put(pos, created);
                }
            }
        }
        if ((flags & UPDATE_KNOWN_SHAPE) == 0 && recursionLeft > 0) {
            for (Direction direction : Direction.values()) {
                BlockPos neighbourPos = pos.relative(direction);
                BlockState neighbour = getBlockState(neighbourPos);
                BlockState updated = neighbour.updateShape(direction.getOpposite(), state, this, neighbourPos, pos);
                if (!updated.equals(neighbour)) setBlock(neighbourPos, updated, flags & ~UPDATE_NEIGHBORS, recursionLeft - 1);
            }
        }
        // UPDATE_CLIENTS does nothing here: unlike Minecraft, setBlock never calls
        // sendBlockUpdated, so clientUpdates fills only from direct calls.
        if ((flags & UPDATE_NEIGHBORS) != 0) updateNeighborsAt(pos, state.getBlock());
        return true;
    }

    /**
     * Always leaves air, unlike Minecraft, which leaves the block of any fluid that was there.
     */
    public boolean removeBlock(BlockPos pos, boolean isMoving) { return setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL); }

    public boolean destroyBlock(BlockPos pos, boolean dropBlock) {
        BlockState state = getBlockState(pos);
        if (state.isAir()) return false;
        levelEvent(2001, pos, Block.getId(state));
        if (dropBlock) drops.add(state);
        // Leaves air even where a fluid was, unlike Minecraft, which leaves the fluid's block.
        return setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
    }

    /** Tells the six neighbours that the block at pos changed. */
    public void updateNeighborsAt(BlockPos pos, Block block) {
        for (Direction direction : Direction.values()) {
            BlockPos neighbourPos = pos.relative(direction);
            getBlockState(neighbourPos).handleNeighborChanged(this, neighbourPos, block, pos, false);
        }
    }

    /** Tells the four horizontal neighbours (where comparators would read) that the output changed. */
    public void updateNeighbourForOutputSignal(BlockPos pos, Block block) {
        // Only the four adjacent blocks are told, unlike Minecraft, which also reaches one block
        // further through a redstone conductor.
        for (Direction direction : new Direction[] {Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST}) {
            BlockPos neighbourPos = pos.relative(direction);
            getBlockState(neighbourPos).handleNeighborChanged(this, neighbourPos, block, pos, false);
        }
    }

    public void blockEntityChanged(BlockPos pos) { changedBlockEntities.add(pos); }

    /** No client is connected to the stand-in; it keeps the block entity's update tag as one would receive it. */
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
        BlockEntity be = getBlockEntity(pos);
        if (be != null) clientUpdates.put(pos.immutable(), be.getUpdateTag(registryAccess()));
    }

    /**
     * A solid block powered from behind passes on no signal here, unlike Minecraft, which also
     * counts the direct signal into a conductor.
     */
    public int getSignal(BlockPos pos, Direction direction) { return getBlockState(pos).getSignal(this, pos, direction); }

    public int getBestNeighborSignal(BlockPos pos) {
        int best = 0;
        for (Direction direction : Direction.values()) {
            best = Math.max(best, getSignal(pos.relative(direction), direction));
            if (best >= 15) return 15;
        }
        return best;
    }

    public boolean hasNeighborSignal(BlockPos pos) {
        for (Direction direction : Direction.values()) if (getSignal(pos.relative(direction), direction) > 0) return true;
        return false;
    }

    public <T, C> T getCapability(BlockCapability<T, C> capability, BlockPos pos, C context) {
        return capability.getCapability(this, pos, getBlockState(pos), getBlockEntity(pos), context);
    }

    public boolean addFreshEntity(Entity entity) { return entities.add(entity); }

    public List<Entity> getEntities(Entity except, AABB box) {
        List<Entity> found = new ArrayList<>();
        for (Entity entity : entities) if (entity != except && entity.getBoundingBox().intersects(box)) found.add(entity);
        return found;
    }

    public void levelEvent(int type, BlockPos pos, int data) { levelEvents.add(new LevelEvent(type, pos, data)); }

    public void playSound(Player player, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
        sounds.add(new Sound(player, pos, sound, source, volume, pitch));
    }

    public Explosion explode(Entity source, double x, double y, double z, float radius, ExplosionInteraction interaction) {
        Explosion explosion = new Explosion(source, x, y, z, radius, interaction);
        explosions.add(explosion);
        return explosion;
    }
}
