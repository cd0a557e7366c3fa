/*
 * Builds a Create kinetic block that turns about the axis it faces and takes its shaft on the back
 * face. An empty-hand use opens the entity's menu, and the block puts out the entity's
 * redstoneOutput as its signal. Its GyroStabilizerBlockEntity ticks on both client and server, and
 * the block state holds only FACING and ACTIVE.
 */
package com.pellano.block

import com.pellano.blockentity.GyroStabilizerBlockEntity
import com.pellano.registry.AeroRegistries
import com.mojang.serialization.MapCodec
import com.simibubi.create.content.kinetics.base.KineticBlock
import net.minecraft.core.BlockPos
import net.minecraft.core.Direction
import net.minecraft.server.level.ServerPlayer
import net.minecraft.world.InteractionResult
import net.minecraft.world.entity.player.Player
import net.minecraft.world.item.context.BlockPlaceContext
import net.minecraft.world.level.BlockGetter
import net.minecraft.world.level.Level
import net.minecraft.world.level.LevelReader
import net.minecraft.world.level.block.Block
import net.minecraft.world.level.block.DirectionalBlock
import net.minecraft.world.level.block.EntityBlock
import net.minecraft.world.level.block.RenderShape
import net.minecraft.world.level.block.entity.BlockEntity
import net.minecraft.world.level.block.entity.BlockEntityTicker
import net.minecraft.world.level.block.entity.BlockEntityType
import net.minecraft.world.level.block.state.BlockBehaviour
import net.minecraft.world.level.block.state.BlockState
import net.minecraft.world.level.block.state.StateDefinition
import net.minecraft.world.level.block.state.properties.BooleanProperty
import net.minecraft.world.level.block.state.properties.DirectionProperty
import net.minecraft.world.phys.BlockHitResult

class GyroStabilizerBlock(properties: BlockBehaviour.Properties) : KineticBlock(properties), EntityBlock {
    init {
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(ACTIVE, false))
    }

    override fun codec(): MapCodec<out GyroStabilizerBlock> = simpleCodec { properties -> GyroStabilizerBlock(properties) }

    /**
     * Faces back at the player, so looking west gives FACING EAST. horizontalDirection is never UP
     * or DOWN, so placement only sets the four horizontal facings even though FACING holds six.
     */
    override fun getStateForPlacement(context: BlockPlaceContext): BlockState =
        defaultBlockState().setValue(FACING, context.horizontalDirection.opposite)

    override fun createBlockStateDefinition(builder: StateDefinition.Builder<Block, BlockState>) {
        builder.add(FACING, ACTIVE)
    }

    override fun getRenderShape(state: BlockState): RenderShape = RenderShape.MODEL

    /**
     * The shaft enters from the back, so the wheel turns about the facing axis.
     */
    override fun hasShaftTowards(world: LevelReader, pos: BlockPos, state: BlockState, face: Direction): Boolean =
        face == state.getValue(FACING).opposite

    /**
     * The wheel's axis is the facing's axis. A gyro facing EAST or WEST turns about X, and its
     * shaft sits on the back face along that axis.
     */
    override fun getRotationAxis(state: BlockState): Direction.Axis = state.getValue(FACING).getAxis()

    override fun newBlockEntity(pos: BlockPos, state: BlockState): BlockEntity = GyroStabilizerBlockEntity(pos, state)

    override fun <T : BlockEntity> getTicker(level: Level, state: BlockState, type: BlockEntityType<T>): BlockEntityTicker<T>? {
        // Both sides tick: the entity itself keeps the gyro logic to the server.
        if (type != AeroRegistries.GYRO_STABILIZER_ENTITY.get()) return null
        return BlockEntityTicker { _, _, _, blockEntity -> (blockEntity as? GyroStabilizerBlockEntity)?.tick() }
    }

    override fun useWithoutItem(state: BlockState, level: Level, pos: BlockPos, player: Player, hit: BlockHitResult): InteractionResult {
        // Without a GyroStabilizerBlockEntity at pos, the use passes on to other handlers.
        val gyro = level.getBlockEntity(pos) as? GyroStabilizerBlockEntity ?: return InteractionResult.PASS
        if (!level.isClientSide && player is ServerPlayer) {
            // Only the server opens the menu, and the gyro entity itself is passed as the menu
            // provider.
            player.openMenu(gyro)
        }
        // sidedSuccess gives SUCCESS on the client, so the hand swings, and CONSUME on the server.
        return InteractionResult.sidedSuccess(level.isClientSide)
    }

    override fun isSignalSource(state: BlockState): Boolean = true

    /**
     * Every side reads the same value, the entity's redstoneOutput, or 0 when the entity is
     * missing.
     */
    override fun getSignal(state: BlockState, level: BlockGetter, pos: BlockPos, side: Direction): Int =
        (level.getBlockEntity(pos) as? GyroStabilizerBlockEntity)?.redstoneOutput ?: 0

    companion object {
        val FACING: DirectionProperty = DirectionalBlock.FACING
        val ACTIVE: BooleanProperty = BooleanProperty.create("active")
    }
}
