/*
 * Defines a pipe block that carries a material and a narrow flag and hands both to its block
 * entity. Six boolean faces record which neighbours it joins, alongside ACTIVE and RUPTURED flags.
 * The faces are all computed at placement and then refreshed one at a time as neighbours change.
 * The outline is built from those faces, and held items are matched by registry path to
 * block-entity actions on the server. A ticker forwards server ticks to the block entity, and
 * client levels get no ticker.
 */
package com.pellano.block

import com.pellano.blockentity.SteamPipeBlockEntity
import com.pellano.registry.AeroRegistries
import com.pellano.steam.SteamMaterial
import com.pellano.steam.SteamNetwork
import com.mojang.serialization.MapCodec
import net.minecraft.core.BlockPos
import net.minecraft.core.Direction
import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.network.chat.Component
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.InteractionHand
import net.minecraft.world.InteractionResult
import net.minecraft.world.ItemInteractionResult
import net.minecraft.world.entity.player.Player
import net.minecraft.world.item.Item
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.TooltipFlag
import net.minecraft.world.item.context.BlockPlaceContext
import net.minecraft.world.level.BlockGetter
import net.minecraft.world.level.Level
import net.minecraft.world.level.LevelAccessor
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
import net.minecraft.world.phys.BlockHitResult
import net.minecraft.world.phys.shapes.CollisionContext
import net.minecraft.world.phys.shapes.Shapes
import net.minecraft.world.phys.shapes.VoxelShape

class SteamPipeBlock(
    val material: SteamMaterial,
    val narrow: Boolean,
    properties: BlockBehaviour.Properties,
) : BaseEntityBlock(properties) {
    /**
     * Every flag starts false; getStateForPlacement replaces the six face flags, while ACTIVE and
     * RUPTURED keep their false default.
     */
    init {
        registerDefaultState(
            stateDefinition.any()
                .setValue(NORTH, false)
                .setValue(SOUTH, false)
                .setValue(EAST, false)
                .setValue(WEST, false)
                .setValue(UP, false)
                .setValue(DOWN, false)
                .setValue(ACTIVE, false)
                .setValue(RUPTURED, false),
        )
    }

    override fun codec(): MapCodec<out BaseEntityBlock> {
        // The codec only decodes block properties, so the material and narrow flag of this
        // instance are copied into every block it builds.
        return simpleCodec { properties -> SteamPipeBlock(material, narrow, properties) }
    }

    override fun newBlockEntity(pos: BlockPos, state: BlockState): BlockEntity {
        // The block entity receives the same material and narrow flag, so its behaviour matches
        // the block's shape.
        return SteamPipeBlockEntity(pos, state, material, narrow)
    }

    override fun getRenderShape(state: BlockState): RenderShape = RenderShape.MODEL

    /**
     * All six faces are checked against the world at the clicked position, starting from the
     * default state.
     */
    override fun getStateForPlacement(context: BlockPlaceContext): BlockState {
        return stateForConnections(context.level, context.clickedPos)
    }

    override fun createBlockStateDefinition(builder: StateDefinition.Builder<Block, BlockState>) {
        builder.add(NORTH, SOUTH, EAST, WEST, UP, DOWN, ACTIVE, RUPTURED)
    }

    override fun updateShape(
        state: BlockState,
        direction: Direction,
        neighborState: BlockState,
        level: LevelAccessor,
        pos: BlockPos,
        neighborPos: BlockPos,
    ): BlockState {
        // Only the face toward the changed neighbour is rechecked; the other five faces and ACTIVE
        // and RUPTURED keep their current values.
        return state.setValue(propertyFor(direction), canConnect(level, pos, direction))
    }

    /**
     * The outline is rebuilt from the face flags on each call rather than cached per state.
     */
    override fun getShape(
        state: BlockState,
        level: BlockGetter,
        pos: BlockPos,
        context: CollisionContext,
    ): VoxelShape = pipeShape(state, narrow)

    /**
     * An empty hand does nothing and lets the interaction fall through.
     */
    override fun useWithoutItem(
        state: BlockState,
        level: Level,
        pos: BlockPos,
        player: Player,
        hit: BlockHitResult,
    ): InteractionResult = InteractionResult.PASS

    override fun appendHoverText(
        stack: ItemStack,
        context: Item.TooltipContext,
        tooltip: MutableList<Component>,
        tooltipFlag: TooltipFlag,
    ) {
        tooltip.add(Component.translatable("tooltip.pellano.steam_pipe.summary"))
        tooltip.add(Component.translatable("tooltip.pellano.steam_pipe.details"))
    }

    override fun useItemOn(
        stack: ItemStack,
        state: BlockState,
        level: Level,
        pos: BlockPos,
        player: Player,
        hand: InteractionHand,
        hit: BlockHitResult,
    ): ItemInteractionResult {
        // A missing or different block entity at this position means no pipe action at all.
        val pipe = level.getBlockEntity(pos) as? SteamPipeBlockEntity ?: return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION
        // The held item's registry path decides the action; order matters since e.g. copper sheets also contain "copper".
        val id = BuiltInRegistries.ITEM.getKey(stack.item).path
        // Items with no action here get their default use, on the client as on the server.
        if (ACTION_ITEM_WORDS.none { id.contains(it) }) return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION
        // The client only reports success so the hand swings; the server alone changes the pipe
        // and marks it for saving.
        if (!level.isClientSide) {
            // The first matching branch wins. For example, a path such as "golden_wrench" cycles
            // the flow limit instead of reinforcing, and "copper_plate" repairs instead of
            // reinforcing with copper.
            when {
                id.contains("wrench") -> {
                    // The new limit returned by the block entity is shown as an action-bar
                    // message.
                    val limit = pipe.cycleNarrowFlowLimit()
                    player.displayClientMessage(Component.translatable("message.pellano.narrow_pipe_flow_limit", limit), true)
                }
                id.contains("copper_sheet") || id.contains("copper_plate") -> {
                    pipe.repair()
                    player.displayClientMessage(Component.translatable("message.pellano.pipe_repaired"), true)
                }
                // Reinforcing shows no message, unlike the wrench and repair branches. No branch
                // here changes the held stack's count.
                id.contains("gold") -> pipe.reinforce(SteamMaterial.GOLD)
                id.contains("copper") -> pipe.reinforce(SteamMaterial.COPPER)
                id.contains("iron") -> pipe.reinforce(SteamMaterial.IRON)
                id.contains("netherite") -> pipe.reinforce(SteamMaterial.NETHERITE)
            }
            // This runs after whichever branch matched, so every action is saved.
            pipe.setChanged()
        }
        return ItemInteractionResult.sidedSuccess(level.isClientSide)
    }

    override fun <T : BlockEntity> getTicker(level: Level, state: BlockState, type: BlockEntityType<T>): BlockEntityTicker<T>? {
        // Client levels, and any block entity type other than the registered pipe type, get no
        // ticker.
        if (level.isClientSide || type != AeroRegistries.STEAM_PIPE_ENTITY.get()) return null
        // The ServerLevel cast relies on this ticker being created only when the level is not
        // client side.
        return BlockEntityTicker { tickLevel, pos, tickState, blockEntity ->
            (blockEntity as? SteamPipeBlockEntity)?.serverTick(tickLevel as ServerLevel, pos, tickState)
        }
    }

    /**
     * A caller can pass an existing state as baseState to recompute all six faces while keeping
     * its ACTIVE and RUPTURED values.
     */
    fun stateForConnections(level: BlockGetter, pos: BlockPos, baseState: BlockState = defaultBlockState()): BlockState {
        var state = baseState
        Direction.values().forEach { direction ->
            state = state.setValue(propertyFor(direction), canConnect(level, pos, direction))
        }
        return state
    }

    private fun canConnect(level: BlockGetter, pos: BlockPos, direction: Direction): Boolean {
        val neighbor = level.getBlockState(pos.relative(direction))
        // Any pipe block joins regardless of material or narrowness; other neighbours join only if
        // the network's own test accepts that face.
        return neighbor.block is SteamPipeBlock || SteamNetwork.canConnect(level, pos, direction)
    }

    /**
     * Shapes are in sixteenths of a block. For example, a normal pipe with only NORTH and UP set
     * is the junction frame plus a box from z 0 to 5 and one from y 11 to 16. With no faces set,
     * only the frame remains.
     */
    private fun pipeShape(state: BlockState, narrow: Boolean): VoxelShape {
        var shape = if (narrow) NARROW_JUNCTION_SHAPE else JUNCTION_SHAPE
        val arms = if (narrow) NARROW_ARM_SHAPES else ARM_SHAPES
        Direction.values().forEach { direction ->
            if (state.getValue(propertyFor(direction))) shape = Shapes.or(shape, arms.getValue(direction))
        }
        return shape
    }

    /**
     * The face properties are shared with every caller of propertyFor, so a state's face flags can
     * be read or set by Direction.
     */
    companion object {
        val NORTH: BooleanProperty = BooleanProperty.create("north")
        val SOUTH: BooleanProperty = BooleanProperty.create("south")
        val EAST: BooleanProperty = BooleanProperty.create("east")
        val WEST: BooleanProperty = BooleanProperty.create("west")
        val UP: BooleanProperty = BooleanProperty.create("up")
        val DOWN: BooleanProperty = BooleanProperty.create("down")
        val ACTIVE: BooleanProperty = BooleanProperty.create("active")
        val RUPTURED: BooleanProperty = BooleanProperty.create("ruptured")

        // Every held item whose path holds one of these has an action on a pipe below.
        private val ACTION_ITEM_WORDS = listOf("wrench", "copper", "gold", "iron", "netherite")

        /**
         * The when is exhaustive over Direction, so every face maps to exactly one property.
         */
        fun propertyFor(direction: Direction): BooleanProperty = when (direction) {
            Direction.NORTH -> NORTH
            Direction.SOUTH -> SOUTH
            Direction.EAST -> EAST
            Direction.WEST -> WEST
            Direction.UP -> UP
            Direction.DOWN -> DOWN
        }

        /**
         * Four slabs form a square frame from 5 to 11 that is open toward north and south; the
         * arms attach to its faces at 5 and 11.
         */
        private val JUNCTION_SHAPE: VoxelShape = Shapes.or(
            Block.box(5.0, 5.0, 5.0, 11.0, 6.0, 11.0),
            Block.box(5.0, 10.0, 5.0, 11.0, 11.0, 11.0),
            Block.box(5.0, 6.0, 5.0, 6.0, 10.0, 11.0),
            Block.box(10.0, 6.0, 5.0, 11.0, 10.0, 11.0),
        )

        /**
         * The narrow frame spans 6 to 10, so narrow arms reach 6 pixels from each block face
         * instead of 5.
         */
        private val NARROW_JUNCTION_SHAPE: VoxelShape = Shapes.or(
            Block.box(6.0, 6.0, 6.0, 10.0, 7.0, 10.0),
            Block.box(6.0, 9.0, 6.0, 10.0, 10.0, 10.0),
            Block.box(6.0, 7.0, 6.0, 7.0, 9.0, 10.0),
            Block.box(9.0, 7.0, 6.0, 10.0, 9.0, 10.0),
        )

        /**
         * Each normal arm has a 4-pixel-square cross-section from 6 to 10 and runs from the block
         * face to the frame.
         */
        private val ARM_SHAPES = mapOf(
            Direction.NORTH to Block.box(6.0, 6.0, 0.0, 10.0, 10.0, 5.0),
            Direction.SOUTH to Block.box(6.0, 6.0, 11.0, 10.0, 10.0, 16.0),
            Direction.EAST to Block.box(11.0, 6.0, 6.0, 16.0, 10.0, 10.0),
            Direction.WEST to Block.box(0.0, 6.0, 6.0, 5.0, 10.0, 10.0),
            Direction.UP to Block.box(6.0, 11.0, 6.0, 10.0, 16.0, 10.0),
            Direction.DOWN to Block.box(6.0, 0.0, 6.0, 10.0, 5.0, 10.0),
        )

        /**
         * Narrow arms are 2 pixels square, from 7 to 9, and meet the narrow frame at 6 or 10.
         */
        private val NARROW_ARM_SHAPES = mapOf(
            Direction.NORTH to Block.box(7.0, 7.0, 0.0, 9.0, 9.0, 6.0),
            Direction.SOUTH to Block.box(7.0, 7.0, 10.0, 9.0, 9.0, 16.0),
            Direction.EAST to Block.box(10.0, 7.0, 7.0, 16.0, 9.0, 9.0),
            Direction.WEST to Block.box(0.0, 7.0, 7.0, 6.0, 9.0, 9.0),
            Direction.UP to Block.box(7.0, 10.0, 7.0, 9.0, 16.0, 9.0),
            Direction.DOWN to Block.box(7.0, 0.0, 7.0, 9.0, 6.0, 9.0),
        )
    }
}
