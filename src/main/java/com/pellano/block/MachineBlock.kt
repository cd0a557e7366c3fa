/*
 * Defines one block class that serves every machine kind, with the kind fixed per instance
 * steering each behaviour: placement facing, which block entity is created, which faces carry a
 * rotating shaft, and how clicks are handled. Redstone output, menus, configuration and copper
 * repair are all delegated to the block entity at the position, found by checking which interfaces
 * it implements. On the server, getTicker hands back a ticker only when the requested type equals
 * the registered type for this kind. That ticker forwards each tick to the block entity's own tick
 * method, so the class chosen in newBlockEntity and the registered type for the same kind must
 * agree.
 */
package com.pellano.block

import com.pellano.blockentity.BalloonOutputValveBlockEntity
import com.pellano.blockentity.CalculatorControllerBlockEntity
import com.pellano.blockentity.CoolingExhaustValveBlockEntity
import com.pellano.blockentity.CoolingIntakeValveBlockEntity
import com.pellano.blockentity.CoolingPipeBlockEntity
import com.pellano.blockentity.ElectricHeaterBlockEntity
import com.pellano.blockentity.EncoderCellBlockEntity
import com.pellano.blockentity.FullAdderCellBlockEntity
import com.pellano.blockentity.HeatInputPortBlockEntity
import com.pellano.blockentity.HeatOutputPortBlockEntity
import com.pellano.blockentity.HeatSinkBlockEntity
import com.pellano.blockentity.LogicDelayBlockEntity
import com.pellano.blockentity.LogicGateBlockEntity
import com.pellano.blockentity.LogicLevelEmitterBlockEntity
import com.pellano.blockentity.LogicRelayBlockEntity
import com.pellano.blockentity.LogicWireBlockEntity
import com.pellano.blockentity.MemoryCellBlockEntity
import com.pellano.blockentity.PressureSensorBlockEntity
import com.pellano.blockentity.PressureValveBlockEntity
import com.pellano.blockentity.SolarHeaterBlockEntity
import com.pellano.blockentity.SteamCheckValveBlockEntity
import com.pellano.blockentity.SteamCompressorBlockEntity
import com.pellano.blockentity.SteamPistonBlockEntity
import com.pellano.blockentity.SteamPumpBlockEntity
import com.pellano.blockentity.SteamTurbineBlockEntity
import com.pellano.blockentity.ThresholdConverterBlockEntity
import com.pellano.blockentity.WirelessReceiverBlockEntity
import com.pellano.blockentity.WirelessSenderBlockEntity
import com.pellano.logic.ConfigurableBlockEntity
import com.pellano.logic.RedstoneOutputProvider
import com.pellano.registry.AeroRegistries
import com.pellano.steam.CopperRepairable
import com.mojang.serialization.MapCodec
import com.simibubi.create.content.kinetics.base.KineticBlock

import net.minecraft.core.BlockPos
import net.minecraft.core.Direction
import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.network.chat.Component
import net.minecraft.server.level.ServerLevel
import net.minecraft.server.level.ServerPlayer
import net.minecraft.world.InteractionHand
import net.minecraft.world.InteractionResult
import net.minecraft.world.ItemInteractionResult
import net.minecraft.world.MenuProvider
import net.minecraft.world.entity.player.Player
import net.minecraft.world.item.ItemStack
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

/**
 * Every override below branches on kind or on the block entity at the position, so one class can
 * back many blocks that differ only in kind and properties.
 */
class MachineBlock(
    val kind: MachineKind,
    properties: BlockBehaviour.Properties,
) : KineticBlock(properties), EntityBlock {
    /**
     * The state definition already exists here because the Block constructor calls
     * createBlockStateDefinition, and setValue throws for a property not added there, so FACING
     * and ACTIVE must stay in that builder.
     */
    init {
        registerDefaultState(
            stateDefinition.any()
                .setValue(FACING, Direction.NORTH)
                .setValue(ACTIVE, false),
        )
    }

    /**
     * The codec only decodes block properties, so the kind is taken from this instance; a block
     * decoded through it always shares this block's kind.
     */
    override fun codec(): MapCodec<out MachineBlock> = simpleCodec { properties -> MachineBlock(kind, properties) }

    /**
     * Pistons follow the player's full look direction, including up and down, while every other
     * kind takes only the horizontal one; opposite turns the front toward the player, so looking
     * down places a piston facing UP.
     */
    override fun getStateForPlacement(context: BlockPlaceContext): BlockState =
        if (kind == MachineKind.STEAM_PISTON) {
            defaultBlockState().setValue(FACING, context.nearestLookingDirection.opposite)
        } else {
            defaultBlockState().setValue(FACING, context.horizontalDirection.opposite)
        }

    /**
     * FACING is DirectionalBlock.FACING and allows all six directions, so horizontal kinds stay
     * horizontal only because placement never gives them UP or DOWN.
     */
    override fun createBlockStateDefinition(builder: StateDefinition.Builder<Block, BlockState>) {
        builder.add(FACING, ACTIVE)
    }

    override fun getRenderShape(state: BlockState): RenderShape = RenderShape.MODEL

    /**
     * Every kind claims to be a signal source, even those without an output provider; for those,
     * getSignal just returns 0.
     */
    override fun isSignalSource(state: BlockState): Boolean = true

    /**
     * The side from the game is passed on unchanged, and the provider's value is clamped into the
     * redstone range, so 20 becomes 15 and -3 becomes 0.
     */
    override fun getSignal(state: BlockState, level: BlockGetter, pos: BlockPos, side: Direction): Int {
        val provider = level.getBlockEntity(pos) as? RedstoneOutputProvider ?: return 0
        return provider.redstoneOutput(side).coerceIn(0, 15)
    }

    /**
     * The strong signal equals the weak one, so a solid block touching this machine is strongly
     * powered by it.
     */
    override fun getDirectSignal(state: BlockState, level: BlockGetter, pos: BlockPos, side: Direction): Int =
        getSignal(state, level, pos, side)

    /**
     * A turbine has shafts on the two horizontal sides at right angles to its facing, so facing
     * NORTH gives EAST and WEST. Compressors and pumps take rotation only through top and bottom.
     * All other kinds expose no shaft.
     */
    override fun hasShaftTowards(world: LevelReader, pos: BlockPos, state: BlockState, face: Direction): Boolean =
        when (kind) {
            MachineKind.STEAM_TURBINE -> {
                val facing = state.getValue(FACING)
                face == facing.clockWise || face == facing.counterClockWise
            }
            MachineKind.STEAM_COMPRESSOR, MachineKind.STEAM_PUMP -> face.getAxis() == Direction.Axis.Y
            else -> false
        }

    /**
     * Must match hasShaftTowards: a turbine facing NORTH turns clockwise to EAST, giving axis X.
     * Every other kind reports Y, including kinds with no shaft.
     */
    override fun getRotationAxis(state: BlockState): Direction.Axis =
        if (kind == MachineKind.STEAM_TURBINE) state.getValue(FACING).clockWise.getAxis() else Direction.Axis.Y

    /**
     * Only the block and FACING are compared, so a state change that flips ACTIVE alone counts as
     * kinetically the same, while a new facing does not.
     */
    override fun areStatesKineticallyEquivalent(oldState: BlockState, newState: BlockState): Boolean =
        oldState.block == newState.block && oldState.hasProperty(FACING) && newState.hasProperty(FACING) &&
            oldState.getValue(FACING) == newState.getValue(FACING)

    /**
     * The when is exhaustive over MachineKind, so a new kind will not compile until it gets a
     * branch here. The advanced heat output port reuses the heat output class with its flag set,
     * so both kinds fall into the same ticker branch.
     */
    override fun newBlockEntity(pos: BlockPos, state: BlockState): BlockEntity? = when (kind) {
        MachineKind.STEAM_COMPRESSOR -> SteamCompressorBlockEntity(pos, state)
        MachineKind.STEAM_PUMP -> SteamPumpBlockEntity(pos, state)
        MachineKind.STEAM_TURBINE -> SteamTurbineBlockEntity(pos, state)
        MachineKind.THRESHOLD_CONVERTER -> ThresholdConverterBlockEntity(pos, state)
        MachineKind.LEVEL_EMITTER -> LogicLevelEmitterBlockEntity(pos, state)
        MachineKind.LOGIC_WIRE -> LogicWireBlockEntity(pos, state)
        MachineKind.WIRELESS_SENDER -> WirelessSenderBlockEntity(pos, state)
        MachineKind.WIRELESS_RECEIVER -> WirelessReceiverBlockEntity(pos, state)
        MachineKind.LOGIC_DELAY -> LogicDelayBlockEntity(pos, state)
        MachineKind.LOGIC_RELAY -> LogicRelayBlockEntity(pos, state)
        MachineKind.LOGIC_GATE -> LogicGateBlockEntity(pos, state)
        MachineKind.CALCULATOR_CONTROLLER -> CalculatorControllerBlockEntity(pos, state)
        MachineKind.FULL_ADDER_CELL -> FullAdderCellBlockEntity(pos, state)
        MachineKind.ENCODER_CELL -> EncoderCellBlockEntity(pos, state)
        MachineKind.MEMORY_CELL -> MemoryCellBlockEntity(pos, state)
        MachineKind.STEAM_PISTON -> SteamPistonBlockEntity(pos, state)
        MachineKind.STEAM_CHECK_VALVE -> SteamCheckValveBlockEntity(pos, state)
        MachineKind.PRESSURE_VALVE -> PressureValveBlockEntity(pos, state)
        MachineKind.PRESSURE_SENSOR -> PressureSensorBlockEntity(pos, state)
        MachineKind.BALLOON_OUTPUT_VALVE -> BalloonOutputValveBlockEntity(pos, state)
        MachineKind.COOLING_INTAKE_VALVE -> CoolingIntakeValveBlockEntity(pos, state)
        MachineKind.COOLING_EXHAUST_VALVE -> CoolingExhaustValveBlockEntity(pos, state)
        MachineKind.COOLING_PIPE -> CoolingPipeBlockEntity(pos, state)
        MachineKind.HEAT_INPUT_PORT -> HeatInputPortBlockEntity(pos, state)
        MachineKind.HEAT_OUTPUT_PORT -> HeatOutputPortBlockEntity(pos, state)
        MachineKind.ADVANCED_HEAT_OUTPUT_PORT -> HeatOutputPortBlockEntity(pos, state, true)
        MachineKind.HEAT_SINK -> HeatSinkBlockEntity(pos, state)
        MachineKind.SOLAR_HEATER -> SolarHeaterBlockEntity(pos, state)
        MachineKind.ELECTRIC_HEATER -> ElectricHeaterBlockEntity(pos, state)
    }

    /**
     * A menu wins over configuration: a block entity implementing both always opens its menu. The
     * client returns success without acting so the hand swings, and the server does the work. If
     * neither interface matches, PASS lets other handling run.
     */
    override fun useWithoutItem(
        state: BlockState,
        level: Level,
        pos: BlockPos,
        player: Player,
        hit: BlockHitResult,
    ): InteractionResult {
        val blockEntity = level.getBlockEntity(pos)
        if (blockEntity is MenuProvider) {
            if (!level.isClientSide && player is ServerPlayer) {
                player.openMenu(blockEntity)
            }
            return InteractionResult.sidedSuccess(level.isClientSide)
        }

        val configurable = blockEntity as? ConfigurableBlockEntity ?: return InteractionResult.PASS
        if (!level.isClientSide) {
            // The sneak state is passed as the second argument, and the returned message goes to
            // the action bar rather than chat.
            val message = configurable.configure(player, player.isShiftKeyDown)
            player.displayClientMessage(message, true)
        }
        return InteractionResult.sidedSuccess(level.isClientSide)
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
        // With no repairable block entity, passing to the default interaction lets useWithoutItem
        // run, so menus and configuration still open with an item in hand.
        val repairable = level.getBlockEntity(pos) as? CopperRepairable
            ?: return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION
        // On the client, any item used on a repairable block reports success, because the item
        // check below runs only on the server.
        if (level.isClientSide) return ItemInteractionResult.sidedSuccess(true)
        // Any item whose id path names a copper sheet or plate counts, regardless of namespace
        val id = BuiltInRegistries.ITEM.getKey(stack.item).path
        // A substring test on the path: copper_sheet matches, and so does any path that contains
        // it, while copper_ingot does not.
        if (!id.contains("copper_sheet") && !id.contains("copper_plate")) {
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION
        }
        // This method leaves the stack unchanged. When repairWithCopper returns false, the click
        // falls through to the default interaction, as it does for a non-copper item.
        return if (repairable.repairWithCopper()) {
            player.displayClientMessage(Component.translatable("message.pellano.pipe_repaired"), true)
            ItemInteractionResult.sidedSuccess(false)
        } else {
            ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION
        }
    }

    override fun <T : BlockEntity> getTicker(
        level: Level,
        state: BlockState,
        type: BlockEntityType<T>,
    ): BlockEntityTicker<T>? {
        // No ticker on the client, so all ticking machine behaviour runs on the server only.
        if (level.isClientSide) return null
        @Suppress("UNCHECKED_CAST")
        val expected = AeroRegistries.blockEntityTypeFor(kind).get() as BlockEntityType<T>
        return if (type == expected) {
            // Dispatch is by runtime class. Compressor, pump and turbine use their no-argument
            // tick, and the rest get the level cast to ServerLevel, which holds because client
            // levels returned null earlier. A block entity matching no branch does nothing on its
            // tick.
            BlockEntityTicker { tickLevel, tickPos, tickState, blockEntity ->
                when (blockEntity) {
                    is ThresholdConverterBlockEntity -> blockEntity.serverTick(tickLevel as ServerLevel, tickPos, tickState)
                    is LogicLevelEmitterBlockEntity -> blockEntity.serverTick(tickLevel as ServerLevel, tickPos, tickState)
                    is LogicWireBlockEntity -> blockEntity.serverTick(tickLevel as ServerLevel, tickPos, tickState)
                    is WirelessSenderBlockEntity -> blockEntity.serverTick(tickLevel as ServerLevel, tickPos, tickState)
                    is WirelessReceiverBlockEntity -> blockEntity.serverTick(tickLevel as ServerLevel, tickPos, tickState)
                    is LogicDelayBlockEntity -> blockEntity.serverTick(tickLevel as ServerLevel, tickPos, tickState)
                    is LogicRelayBlockEntity -> blockEntity.serverTick(tickLevel as ServerLevel, tickPos, tickState)
                    is LogicGateBlockEntity -> blockEntity.serverTick(tickLevel as ServerLevel, tickPos, tickState)
                    is CalculatorControllerBlockEntity -> blockEntity.serverTick(tickLevel as ServerLevel, tickPos, tickState)
                    is FullAdderCellBlockEntity -> blockEntity.serverTick(tickLevel as ServerLevel, tickPos, tickState)
                    is EncoderCellBlockEntity -> blockEntity.serverTick(tickLevel as ServerLevel, tickPos, tickState)
                    is MemoryCellBlockEntity -> blockEntity.serverTick(tickLevel as ServerLevel, tickPos, tickState)
                    is SteamCompressorBlockEntity -> blockEntity.tick()
                    is SteamPumpBlockEntity -> blockEntity.tick()
                    is SteamPistonBlockEntity -> blockEntity.serverTick(tickLevel as ServerLevel, tickPos, tickState)
                    is SteamCheckValveBlockEntity -> blockEntity.serverTick(tickLevel as ServerLevel, tickPos, tickState)
                    is PressureValveBlockEntity -> blockEntity.serverTick(tickLevel as ServerLevel, tickPos, tickState)
                    is PressureSensorBlockEntity -> blockEntity.serverTick(tickLevel as ServerLevel, tickPos, tickState)
                    is BalloonOutputValveBlockEntity -> blockEntity.serverTick(tickLevel as ServerLevel, tickPos, tickState)
                    is CoolingIntakeValveBlockEntity -> blockEntity.serverTick(tickLevel as ServerLevel, tickPos, tickState)
                    is CoolingExhaustValveBlockEntity -> blockEntity.serverTick(tickLevel as ServerLevel, tickPos, tickState)
                    is CoolingPipeBlockEntity -> blockEntity.serverTick(tickLevel as ServerLevel, tickPos, tickState)
                    is SteamTurbineBlockEntity -> blockEntity.tick()
                    is HeatInputPortBlockEntity -> blockEntity.serverTick(tickLevel as ServerLevel, tickPos, tickState)
                    is HeatOutputPortBlockEntity -> blockEntity.serverTick(tickLevel as ServerLevel, tickPos, tickState)
                    is HeatSinkBlockEntity -> blockEntity.serverTick(tickLevel as ServerLevel, tickPos, tickState)
                    is SolarHeaterBlockEntity -> blockEntity.serverTick(tickLevel as ServerLevel, tickPos, tickState)
                    is ElectricHeaterBlockEntity -> blockEntity.serverTick(tickLevel as ServerLevel, tickPos, tickState)
                }
            }
        } else {
            // A mismatched type gets no ticker, so a block entity of another type at this block
            // never ticks through this class.
            null
        }
    }

    companion object {
        /**
         * Shared with DirectionalBlock, so the property holds all six directions for every kind.
         */
        val FACING: DirectionProperty = DirectionalBlock.FACING
        /**
         * Stored in the block state under the name active and defaulted to false for every kind in
         * init.
         */
        val ACTIVE: BooleanProperty = BooleanProperty.create("active")
    }
}
