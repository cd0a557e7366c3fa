/*
 * Declares the rotary linear drive block, which can face any of the six directions and makes a
 * RotaryLinearDriveBlockEntity. It carries an ACTIVE flag and, on the server only, passes each
 * tick to the entity's serverTick with the level, position and current state.
 */
package com.pellano.block

import com.pellano.blockentity.RotaryLinearDriveBlockEntity
import com.pellano.registry.AeroRegistries
import com.mojang.serialization.MapCodec
import net.minecraft.core.BlockPos
import net.minecraft.core.Direction
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.item.context.BlockPlaceContext
import net.minecraft.world.level.Level
import net.minecraft.world.level.block.BaseEntityBlock
import net.minecraft.world.level.block.Block
import net.minecraft.world.level.block.DirectionalBlock
import net.minecraft.world.level.block.RenderShape
import net.minecraft.world.level.block.entity.BlockEntity
import net.minecraft.world.level.block.entity.BlockEntityTicker
import net.minecraft.world.level.block.entity.BlockEntityType
import net.minecraft.world.level.block.state.BlockBehaviour
import net.minecraft.world.level.block.state.BlockState
import net.minecraft.world.level.block.state.StateDefinition
import net.minecraft.world.level.block.state.properties.BooleanProperty
import net.minecraft.world.level.block.state.properties.DirectionProperty

class RotaryLinearDriveBlock(properties: BlockBehaviour.Properties) : BaseEntityBlock(properties) {
    init {
        // FACING starts north and ACTIVE false; placement then replaces the facing.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(ACTIVE, false))
    }

    override fun codec(): MapCodec<out BaseEntityBlock> = simpleCodec { properties -> RotaryLinearDriveBlock(properties) }

    /**
     * Like the steam piston, the head faces the placing player on all three axes, and the shaft
     * goes on its back.
     */
    override fun getStateForPlacement(context: BlockPlaceContext): BlockState =
        defaultBlockState().setValue(FACING, context.nearestLookingDirection.opposite)

    override fun newBlockEntity(pos: BlockPos, state: BlockState): BlockEntity = RotaryLinearDriveBlockEntity(pos, state)

    override fun getRenderShape(state: BlockState): RenderShape = RenderShape.MODEL

    override fun createBlockStateDefinition(builder: StateDefinition.Builder<Block, BlockState>) {
        // FACING is DirectionalBlock.FACING, so all six directions are valid: a player looking
        // mostly downward places the drive facing UP.
        builder.add(FACING, ACTIVE)
    }

    override fun <T : BlockEntity> getTicker(level: Level, state: BlockState, type: BlockEntityType<T>): BlockEntityTicker<T>? {
        // Client levels get no ticker, and the type check keeps the ticker to the drive's own
        // entity type.
        if (level.isClientSide || type != AeroRegistries.ROTARY_LINEAR_DRIVE_ENTITY.get()) return null
        // tickState is the state at tick time, so serverTick sees the current FACING and ACTIVE
        // rather than values captured when the ticker was made.
        return BlockEntityTicker { tickLevel, pos, tickState, blockEntity ->
            (blockEntity as? RotaryLinearDriveBlockEntity)?.serverTick(tickLevel as ServerLevel, pos, tickState)
        }
    }

    companion object {
        /**
         * Reuses the vanilla directional FACING property instead of creating a new one.
         */
        val FACING: DirectionProperty = DirectionalBlock.FACING
        val ACTIVE: BooleanProperty = BooleanProperty.create("active")
    }
}
