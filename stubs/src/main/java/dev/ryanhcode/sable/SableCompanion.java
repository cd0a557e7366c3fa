// Stand-in for Sable's companion API: finds the sub-level (a physics body) that holds a block.
package dev.ryanhcode.sable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class SableCompanion {
    public static final SableCompanion INSTANCE = new SableCompanion();

    private final Map<Level, List<SubLevel>> subLevels = Collections.synchronizedMap(new WeakHashMap<>());

    private SableCompanion() {
    }

    /** The first declared sub-level of the level whose box holds the position, or null. */
    public SubLevel getContaining(Level level, BlockPos pos) {
        for (SubLevel subLevel : subLevels.getOrDefault(level, List.of())) {
            if (subLevel.contains(pos)) return subLevel;
        }
        return null;
    }

    /** Stand-in only: declares the box min..max (inclusive) of the level to be one sub-level. */
    public SubLevel declareSubLevel(Level level, BlockPos min, BlockPos max) {
        SubLevel subLevel = new SubLevel(level,
                new BlockPos(Math.min(min.getX(), max.getX()), Math.min(min.getY(), max.getY()), Math.min(min.getZ(), max.getZ())),
                new BlockPos(Math.max(min.getX(), max.getX()), Math.max(min.getY(), max.getY()), Math.max(min.getZ(), max.getZ())));
        subLevels.computeIfAbsent(level, l -> new ArrayList<>()).add(subLevel);
        return subLevel;
    }

    /** A body of blocks that records every force applied to it. */
    public static final class SubLevel {
        public final Level level;
        public final BlockPos min;
        public final BlockPos max;
        public final List<Vec3> forces = Collections.synchronizedList(new ArrayList<>());

        SubLevel(Level level, BlockPos min, BlockPos max) {
            this.level = level;
            this.min = min;
            this.max = max;
        }

        public boolean contains(BlockPos pos) {
            return pos.getX() >= min.getX() && pos.getX() <= max.getX() && pos.getY() >= min.getY() && pos.getY() <= max.getY()
                    && pos.getZ() >= min.getZ() && pos.getZ() <= max.getZ();
        }

        public void applyForce(Vec3 force) {
            forces.add(force);
        }
    }
}
