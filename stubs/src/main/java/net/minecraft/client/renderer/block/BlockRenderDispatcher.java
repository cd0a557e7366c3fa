// Stand-in for Minecraft's BlockRenderDispatcher: draws a block's model into the buffers at the current pose.
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.level.block.state.BlockState;
import org.joml.Matrix4f;

public class BlockRenderDispatcher {
    public void renderSingleBlock(BlockState state, PoseStack poseStack, MultiBufferSource buffers, int packedLight, int packedOverlay) {
        buffers.addBlock(state, new Matrix4f(poseStack.last().pose()), packedLight, packedOverlay);
    }
}
