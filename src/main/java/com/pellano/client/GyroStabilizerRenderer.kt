/*
 * Draws the gyro stabilizer's wheel each frame. It turns the block state and block entity values
 * into a spin rate and a time value. It then hands these, with the visual target direction, tilt
 * direction and tilt level, to KineticWheelRenderer.renderGyroWheel.
 */
package com.pellano.client

import com.pellano.block.GyroStabilizerBlock
import com.pellano.blockentity.GyroStabilizerBlockEntity
import com.mojang.blaze3d.vertex.PoseStack

import net.minecraft.client.renderer.MultiBufferSource
import net.minecraft.client.renderer.block.BlockRenderDispatcher
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider

import kotlin.math.abs

class GyroStabilizerRenderer(context: BlockEntityRendererProvider.Context) : BlockEntityRenderer<GyroStabilizerBlockEntity> {
    private val blockRenderer: BlockRenderDispatcher = context.blockRenderDispatcher

    override fun render(
        blockEntity: GyroStabilizerBlockEntity,
        partialTick: Float,
        poseStack: PoseStack,
        bufferSource: MultiBufferSource,
        packedLight: Int,
        packedOverlay: Int
    ) {
        // Without a level there is no game time to animate from, so nothing is drawn.
        val level = blockEntity.level ?: return
        val state = blockEntity.blockState
        val facing = state.getValue(GyroStabilizerBlock.FACING)
        val speed = abs(blockEntity.speed)
        val active = state.getValue(GyroStabilizerBlock.ACTIVE)
        // A speed of magnitude 1 or more spins at 2.5 times that magnitude, so speed -4 gives 10.
        // Below that, an ACTIVE block idles at 18 and an inactive one stays still.
        val spinSpeed = when {
            speed >= 1.0f -> speed * 2.5f
            active -> 18.0f
            else -> 0.0f
        }
        // Game time is wrapped to 0 to 719 before the partial tick is added, so the value handed
        // on always stays below 720.
        val time = (level.gameTime % 720).toFloat() + partialTick

        KineticWheelRenderer.renderGyroWheel(
            blockRenderer,
            poseStack,
            bufferSource,
            packedLight,
            packedOverlay,
            time,
            spinSpeed,
            facing,
            blockEntity.visualTargetDirection,
            blockEntity.visualTiltDirection,
            blockEntity.visualTiltLevel
        )
    }
}
