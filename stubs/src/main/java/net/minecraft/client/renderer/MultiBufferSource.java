// Stand-in for Minecraft's MultiBufferSource: where renderers draw; here, whole blocks with their pose.
package net.minecraft.client.renderer;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.level.block.state.BlockState;
import org.joml.Matrix4f;

public interface MultiBufferSource {
    /** Stand-in: takes one block model drawn with this pose matrix (a copy). */
    void addBlock(BlockState state, Matrix4f pose, int packedLight, int packedOverlay);

    /** Stand-in recording source: keeps every block drawn into it, in order. */
    class BufferSource implements MultiBufferSource {
        public record DrawnBlock(BlockState state, Matrix4f pose, int packedLight, int packedOverlay) {}

        public final List<DrawnBlock> blocks = new ArrayList<>();

        @Override
        public void addBlock(BlockState state, Matrix4f pose, int packedLight, int packedOverlay) {
            blocks.add(new DrawnBlock(state, pose, packedLight, packedOverlay));
        }
    }
}
