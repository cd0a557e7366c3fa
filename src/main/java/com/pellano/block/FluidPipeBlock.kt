/*
 * Gives each fluid pipe kind its block. The block keeps its kind and makes a FluidPipeBlockEntity
 * of that kind. It carries one ACTIVE flag and, on the server, hands each tick to that entity's
 * serverTick.
 */
package com.pellano.block

import com.pellano.blockentity.FluidPipeBlockEntity
import com.pellano.registry.AeroRegistries
import com.mojang.serialization.MapCodec
import net.minecraft.core.BlockPos
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.level.Level
import net.minecraft.world.level.block.BaseEntityBlock
import net.minecraft.world.level.block.Block
import net.minecraft.world.level.block.RenderShape
import net.minecraft.world.level.block.entity.BlockEntity
import net.minecraft.world.level.block.entity.BlockEntityTicker
import net.minecraft.world.level.block.entity.BlockEntityType
import net.minecraft.world.level.block.state.BlockBehaviour
import net.minecraft.world.level.block.state.BlockState
import net.minecraft.world.level.block.state.StateDefinition
import net.minecraft.world.level.block.state.properties.BooleanProperty

class FluidPipeBlock(
    val kind: FluidPipeKind,
    properties: BlockBehaviour.Properties,
) : BaseEntityBlock(properties) {
    init {
        registerDefaultState(stateDefinition.any().setValue(ACTIVE, false))
    }

    /**
     * The simple codec only supplies properties, so the lambda closes over this block's kind to
     * rebuild a pipe of the same kind.
     */
    override fun codec(): MapCodec<out BaseEntityBlock> = simpleCodec { properties -> FluidPipeBlock(kind, properties) }

    override fun newBlockEntity(pos: BlockPos, state: BlockState): BlockEntity = FluidPipeBlockEntity(pos, state, kind)

    override fun getRenderShape(state: BlockState): RenderShape = RenderShape.MODEL

    override fun createBlockStateDefinition(builder: StateDefinition.Builder<Block, BlockState>) {
        builder.add(ACTIVE)
    }

    override fun <T : BlockEntity> getTicker(level: Level, state: BlockState, type: BlockEntityType<T>): BlockEntityTicker<T>? {
        // Returning null on the client means the pipe never ticks there. The requested type must
        // be the shared cooling pipe type, which the registry makes valid for all fluid pipe
        // blocks.
        if (level.isClientSide || type != AeroRegistries.COOLING_PIPE_ENTITY.get()) return null
        // The as? cast skips an entity of another class instead of throwing. The ServerLevel cast
        // holds because client levels returned above.
        return BlockEntityTicker { tickLevel, pos, tickState, blockEntity ->
            (blockEntity as? FluidPipeBlockEntity)?.serverTick(tickLevel as ServerLevel, pos, tickState)
        }
    }

    companion object {
        val ACTIVE: BooleanProperty = BooleanProperty.create("active")
    }
}
