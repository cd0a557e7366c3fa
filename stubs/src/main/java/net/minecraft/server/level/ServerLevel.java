// Stand-in for Minecraft's ServerLevel: the server world that ticks block entities.
package net.minecraft.server.level;

import java.util.ArrayList;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class ServerLevel extends Level {
    public ServerLevel() { super(false); }

    /** One game tick: time advances, then every block entity's ticker runs in placement order. */
    public void tick() {
        gameTime++;
        dayTime++;
        for (BlockEntity be : new ArrayList<>(blockEntities.values())) {
            if (be.isRemoved() || blockEntities.get(be.getBlockPos()) != be) continue;
            BlockState state = getBlockState(be.getBlockPos());
            if (state.getBlock() instanceof EntityBlock block) tick(block, state, be);
        }
    }

    @SuppressWarnings("unchecked")
    private <T extends BlockEntity> void tick(EntityBlock block, BlockState state, T be) {
        BlockEntityTicker<T> ticker = block.getTicker(this, state, (BlockEntityType<T>) be.getType());
        if (ticker != null) ticker.tick(this, be.getBlockPos(), state, be);
    }

    /** Records the particles; returns how many players would be sent them. */
    public <T extends ParticleOptions> int sendParticles(T type, double x, double y, double z, int count,
                                                         double xDist, double yDist, double zDist, double speed) {
        particles.add(new Particle(type, x, y, z, count, xDist, yDist, zDist, speed));
        return (int) entities.stream().filter(e -> e instanceof ServerPlayer).count();
    }
}
