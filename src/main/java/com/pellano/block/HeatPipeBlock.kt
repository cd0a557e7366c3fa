/*
 * Declares one heat pipe block for every material. The material is a state property rather than a
 * separate block, so a single HeatPipeBlockEntity type and ticker serve copper, iron and netherite
 * pipes alike. The entity is made here and ticked only on the server through serverTick.
 */
package com.pellano.block

import com.pellano.blockentity.HeatPipeBlockEntity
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
import net.minecraft.world.level.block.state.properties.EnumProperty

class HeatPipeBlock(properties: BlockBehaviour.Properties) : BaseEntityBlock(properties) {
    /**
     * A new pipe is copper, plain and cold; the block entity brings the state up to date.
     */
    init {
        registerDefaultState(
            stateDefinition.any()
                .setValue(ACTIVE, false)
                .setValue(MATERIAL, HeatPipeMaterial.COPPER)
                .setValue(PREMIUM, false),
        )
    }

    /**
     * The block has no extra arguments to carry, so the codec only rebuilds it from properties.
     */
    override fun codec(): MapCodec<out BaseEntityBlock> = simpleCodec { properties -> HeatPipeBlock(properties) }

    override fun newBlockEntity(pos: BlockPos, state: BlockState): BlockEntity = HeatPipeBlockEntity(pos, state)

    override fun getRenderShape(state: BlockState): RenderShape = RenderShape.MODEL

    override fun createBlockStateDefinition(builder: StateDefinition.Builder<Block, BlockState>) {
        // All three properties must be added here before the init block can set them in the
        // default state; setting an unlisted property would throw.
        builder.add(ACTIVE, MATERIAL, PREMIUM)
    }

    override fun <T : BlockEntity> getTicker(level: Level, state: BlockState, type: BlockEntityType<T>): BlockEntityTicker<T>? {
        // As for steam pipes, only the server ticks heat pipes.
        if (level.isClientSide || type != AeroRegistries.HEAT_PIPE_ENTITY.get()) return null
        // Any entity that is not a HeatPipeBlockEntity is skipped. tickLevel is a ServerLevel here
        // because the client returned null above.
        return BlockEntityTicker { tickLevel, pos, tickState, blockEntity ->
            (blockEntity as? HeatPipeBlockEntity)?.serverTick(tickLevel as ServerLevel, pos, tickState)
        }
    }

    companion object {
        val ACTIVE: BooleanProperty = BooleanProperty.create("active")
        /**
         * Stored by each material's serialized name, so state strings read material=copper, iron
         * or netherite.
         */
        val MATERIAL: EnumProperty<HeatPipeMaterial> = EnumProperty.create("material", HeatPipeMaterial::class.java)
        val PREMIUM: BooleanProperty = BooleanProperty.create("premium")
    }
}
