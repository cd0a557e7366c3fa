// Stand-in for Minecraft's ContainerLevelAccess: the level and position a menu was opened at, if any.
package net.minecraft.world.inventory;

import java.util.function.BiFunction;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

public interface ContainerLevelAccess {
    ContainerLevelAccess NULL = new ContainerLevelAccess() {
        @Override
        public <T> T evaluate(BiFunction<Level, BlockPos, T> fn, T orElse) { return orElse; }
    };

    static ContainerLevelAccess create(Level level, BlockPos pos) {
        return new ContainerLevelAccess() {
            @Override
            public <T> T evaluate(BiFunction<Level, BlockPos, T> fn, T orElse) { return fn.apply(level, pos); }
        };
    }

    <T> T evaluate(BiFunction<Level, BlockPos, T> fn, T orElse);
}
