/*
 * Draws the drive's wheel each frame, spinning at a rate taken from the Create shaft behind it.
 * FACING both locates that shaft and orients the wheel, and KineticWheelRenderer does the drawing.
 */
package com.pellano.client

import com.pellano.block.RotaryLinearDriveBlock
import com.pellano.blockentity.RotaryLinearDriveBlockEntity
import com.pellano.integration.CreateKinetics
import com.mojang.blaze3d.vertex.PoseStack
import kotlin.math.abs
import net.minecraft.client.renderer.MultiBufferSource
import net.minecraft.client.renderer.block.BlockRenderDispatcher
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider

class RotaryLinearDriveRenderer(context: BlockEntityRendererProvider.Context) : BlockEntityRenderer<RotaryLinearDriveBlockEntity> {
    private val blockRenderer: BlockRenderDispatcher = context.blockRenderDispatcher

    override fun render(blockEntity: RotaryLinearDriveBlockEntity, partialTick: Float, poseStack: PoseStack, bufferSource: MultiBufferSource, packedLight: Int, packedOverlay: Int) {
        val level = blockEntity.level ?: return
        val state = blockEntity.blockState
        val facing = state.getValue(RotaryLinearDriveBlock.FACING)
        // Read the rotation of the Create shaft behind the drive; reverse direction reports a negative speed.
        val shaftPos = blockEntity.blockPos.relative(facing.opposite)
        val speedRpm = abs(CreateKinetics.readSpeed(level, shaftPos))
        val active = state.getValue(RotaryLinearDriveBlock.ACTIVE)
        // A measured speed of 1 rpm or more wins, so 16 rpm gives 40. Below that, an ACTIVE drive
        // still turns at a fixed 18, and an inactive one stands still.
        val spin = when {
            speedRpm >= 1f -> speedRpm * 2.5f
            active -> 18f
            else -> 0f
        }
        // Game time wraps every 720 ticks so the value stays small, and partialTick adds the
        // fraction between ticks for smooth motion.
        val time = (level.gameTime % 720L) + partialTick
        KineticWheelRenderer.renderDriveWheel(
            blockRenderer,
            poseStack,
            bufferSource,
            packedLight,
            packedOverlay,
            time,
            spin,
            facing
        )
    }
}
