/*
 * Builds a spinning wheel for block entity renderers out of scaled copies of the vanilla copper
 * and iron block models. Each public entry point pushes a pose, moves to a point 1.34 blocks above
 * the block's centre and orients the wheel. It then spins the wheel by time times spin speed
 * modulo 360, draws the parts and pops the pose. renderGyroWheel lays the wheel flat, tilts it and
 * spins it about Y. renderDriveWheel stands it upright, turns it to the facing and spins it about
 * Z. renderPart places every piece, so the part lists give only centres and sizes.
 */
package com.pellano.client

import com.mojang.blaze3d.vertex.PoseStack
import com.mojang.math.Axis

import net.minecraft.client.renderer.MultiBufferSource
import net.minecraft.client.renderer.block.BlockRenderDispatcher
import net.minecraft.core.Direction
import net.minecraft.world.level.block.Blocks
import net.minecraft.world.level.block.state.BlockState

object KineticWheelRenderer {
    /**
     * Copper block models form the rim bars, and iron block models form the spokes and the hub.
     */
    private val rimState = Blocks.COPPER_BLOCK.defaultBlockState()
    private val spokeState = Blocks.IRON_BLOCK.defaultBlockState()

    fun renderGyroWheel(
        dispatcher: BlockRenderDispatcher,
        poseStack: PoseStack,
        bufferSource: MultiBufferSource,
        packedLight: Int,
        packedOverlay: Int,
        time: Float,
        spinSpeed: Float,
        facing: Direction,
        targetDirection: Direction,
        tiltDirection: Direction,
        tiltLevel: Int
    ) {
        poseStack.pushPose()
        poseStack.translate(0.5, 1.34, 0.5)
        // The tilts are multiplied in before the spin, so the wheel turns about its own tilted
        // axis rather than about world Y.
        applyTargetTilt(poseStack, targetDirection)
        // Tilt level maps linearly onto up to 18 extra degrees, so 64 gives 9 degrees. Values
        // outside 0 to 128 are clamped first, so this extra tilt never exceeds 18.
        val clampedTiltLevel = tiltLevel.coerceIn(0, 128)
        applyPlanarTilt(poseStack, tiltDirection, clampedTiltLevel / 128.0f * 18.0f)
        poseStack.mulPose(Axis.YP.rotationDegrees((time * spinSpeed) % 360.0f))
        renderHorizontalWheelParts(dispatcher, poseStack, bufferSource, packedLight, packedOverlay)
        poseStack.popPose()
    }

    fun renderDriveWheel(
        dispatcher: BlockRenderDispatcher,
        poseStack: PoseStack,
        bufferSource: MultiBufferSource,
        packedLight: Int,
        packedOverlay: Int,
        time: Float,
        spinSpeed: Float,
        facing: Direction
    ) {
        poseStack.pushPose()
        poseStack.translate(0.5, 1.34, 0.5)
        // The yaw is applied before the Z spin, so the plane of the wheel turns with the facing.
        applyFacingYaw(poseStack, facing)
        poseStack.mulPose(Axis.ZP.rotationDegrees((time * spinSpeed) % 360.0f))
        renderWheelParts(dispatcher, poseStack, bufferSource, packedLight, packedOverlay)
        poseStack.popPose()
    }

    /**
     * These parts lie in the XY plane with 0.1 depth. There are rim bars at ±0.36 on each axis,
     * two crossing spokes 0.68 long and a 0.18 hub cube. Each 0.74-long bar spans ±0.37 and
     * reaches into the 0.08-thick bars across its ends, so the corners meet.
     */
    private fun renderWheelParts(
        dispatcher: BlockRenderDispatcher,
        poseStack: PoseStack,
        bufferSource: MultiBufferSource,
        packedLight: Int,
        packedOverlay: Int
    ) {
        renderPart(dispatcher, poseStack, bufferSource, rimState, packedLight, packedOverlay, 0.0f, -0.36f, 0.0f, 0.74f, 0.08f, 0.1f)
        renderPart(dispatcher, poseStack, bufferSource, rimState, packedLight, packedOverlay, 0.0f, 0.36f, 0.0f, 0.74f, 0.08f, 0.1f)
        renderPart(dispatcher, poseStack, bufferSource, rimState, packedLight, packedOverlay, -0.36f, 0.0f, 0.0f, 0.08f, 0.74f, 0.1f)
        renderPart(dispatcher, poseStack, bufferSource, rimState, packedLight, packedOverlay, 0.36f, 0.0f, 0.0f, 0.08f, 0.74f, 0.1f)
        renderPart(dispatcher, poseStack, bufferSource, spokeState, packedLight, packedOverlay, 0.0f, 0.0f, 0.0f, 0.68f, 0.05f, 0.12f)
        renderPart(dispatcher, poseStack, bufferSource, spokeState, packedLight, packedOverlay, 0.0f, 0.0f, 0.0f, 0.05f, 0.68f, 0.12f)
        renderPart(dispatcher, poseStack, bufferSource, spokeState, packedLight, packedOverlay, 0.0f, 0.0f, 0.0f, 0.18f, 0.18f, 0.18f)
    }

    /**
     * Draws the same square rim, spokes and hub as renderWheelParts, but laid in the XZ plane with
     * Y as the thin side, so the wheel is flat before any tilt.
     */
    private fun renderHorizontalWheelParts(
        dispatcher: BlockRenderDispatcher,
        poseStack: PoseStack,
        bufferSource: MultiBufferSource,
        packedLight: Int,
        packedOverlay: Int
    ) {
        renderPart(dispatcher, poseStack, bufferSource, rimState, packedLight, packedOverlay, 0.0f, 0.0f, -0.36f, 0.74f, 0.08f, 0.1f)
        renderPart(dispatcher, poseStack, bufferSource, rimState, packedLight, packedOverlay, 0.0f, 0.0f, 0.36f, 0.74f, 0.08f, 0.1f)
        renderPart(dispatcher, poseStack, bufferSource, rimState, packedLight, packedOverlay, -0.36f, 0.0f, 0.0f, 0.1f, 0.08f, 0.74f)
        renderPart(dispatcher, poseStack, bufferSource, rimState, packedLight, packedOverlay, 0.36f, 0.0f, 0.0f, 0.1f, 0.08f, 0.74f)
        renderPart(dispatcher, poseStack, bufferSource, spokeState, packedLight, packedOverlay, 0.0f, 0.0f, 0.0f, 0.68f, 0.06f, 0.05f)
        renderPart(dispatcher, poseStack, bufferSource, spokeState, packedLight, packedOverlay, 0.0f, 0.0f, 0.0f, 0.05f, 0.06f, 0.68f)
        renderPart(dispatcher, poseStack, bufferSource, spokeState, packedLight, packedOverlay, 0.0f, 0.0f, 0.0f, 0.18f, 0.16f, 0.18f)
    }

    private fun renderPart(
        dispatcher: BlockRenderDispatcher,
        poseStack: PoseStack,
        bufferSource: MultiBufferSource,
        state: BlockState,
        packedLight: Int,
        packedOverlay: Int,
        x: Float,
        y: Float,
        z: Float,
        scaleX: Float,
        scaleY: Float,
        scaleZ: Float
    ) {
        poseStack.pushPose()
        // Moving to the part centre, scaling, then shifting by -0.5 centres the unit block model
        // on that point. With scale 0.74, the model spans -0.37 to 0.37 along that axis. The push
        // and pop keep each part's transform from carrying over to the next part.
        poseStack.translate(x, y, z)
        poseStack.scale(scaleX, scaleY, scaleZ)
        poseStack.translate(-0.5, -0.5, -0.5)
        dispatcher.renderSingleBlock(state, poseStack, bufferSource, packedLight, packedOverlay)
        poseStack.popPose()
    }

    private fun applyFacingYaw(poseStack: PoseStack, facing: Direction) {
        // UP and DOWN get the same zero yaw as SOUTH.
        val yaw = when (facing) {
            Direction.NORTH -> 180.0f
            Direction.SOUTH -> 0.0f
            Direction.EAST -> 90.0f
            Direction.WEST -> 270.0f
            Direction.UP, Direction.DOWN -> 0.0f
        }
        poseStack.mulPose(Axis.YP.rotationDegrees(yaw))
    }

    private fun applyTargetTilt(poseStack: PoseStack, direction: Direction) {
        // A horizontal target leans the wheel 24 degrees. North and south rotate about X with
        // opposite signs, and east and west rotate about Z. UP leaves the wheel flat, and DOWN
        // turns it over by 180 degrees about X.
        when (direction) {
            Direction.NORTH -> poseStack.mulPose(Axis.XP.rotationDegrees(-24.0f))
            Direction.SOUTH -> poseStack.mulPose(Axis.XP.rotationDegrees(24.0f))
            Direction.EAST -> poseStack.mulPose(Axis.ZP.rotationDegrees(-24.0f))
            Direction.WEST -> poseStack.mulPose(Axis.ZP.rotationDegrees(24.0f))
            Direction.UP -> Unit
            Direction.DOWN -> poseStack.mulPose(Axis.XP.rotationDegrees(180.0f))
        }
    }

    private fun applyPlanarTilt(poseStack: PoseStack, direction: Direction, degrees: Float) {
        // Zero or negative degrees skip the rotation entirely. UP and DOWN add no tilt either.
        if (degrees <= 0.0f) {
            return
        }
        when (direction) {
            Direction.NORTH -> poseStack.mulPose(Axis.XP.rotationDegrees(-degrees))
            Direction.SOUTH -> poseStack.mulPose(Axis.XP.rotationDegrees(degrees))
            Direction.EAST -> poseStack.mulPose(Axis.ZP.rotationDegrees(-degrees))
            Direction.WEST -> poseStack.mulPose(Axis.ZP.rotationDegrees(degrees))
            Direction.UP, Direction.DOWN -> Unit
        }
    }
}
