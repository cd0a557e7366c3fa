/*
 * Declares, as one object, every deferred registration of the mod, and register hands the four
 * registers to the mod bus. First use of the object runs the declarations top to bottom: machine
 * blocks per MachineKind, then extra and pipe blocks, then a block item for each block so far,
 * then block entity and menu types. Block entity types are built through entity, which also fills
 * typesByKind so blockEntityTypeFor can map a machine kind to its type. The suppliers given to the
 * registers run later, when NeoForge registers each registry, so they may call get() on holders,
 * which object initialization itself may not.
 */
package com.pellano.registry

import com.pellano.PellaNo
import com.pellano.block.FluidPipeBlock
import com.pellano.block.FluidPipeKind
import com.pellano.block.GyroStabilizerBlock
import com.pellano.block.HeatPipeBlock
import com.pellano.block.MachineBlock
import com.pellano.block.MachineKind
import com.pellano.block.RotaryLinearDriveBlock
import com.pellano.block.SteamPipeBlock
import com.pellano.blockentity.BalloonOutputValveBlockEntity
import com.pellano.blockentity.CalculatorControllerBlockEntity
import com.pellano.blockentity.CoolingExhaustValveBlockEntity
import com.pellano.blockentity.CoolingIntakeValveBlockEntity
import com.pellano.blockentity.CoolingPipeBlockEntity
import com.pellano.blockentity.ElectricHeaterBlockEntity
import com.pellano.blockentity.EncoderCellBlockEntity
import com.pellano.blockentity.FluidPipeBlockEntity
import com.pellano.blockentity.FullAdderCellBlockEntity
import com.pellano.blockentity.GyroStabilizerBlockEntity
import com.pellano.blockentity.HeatInputPortBlockEntity
import com.pellano.blockentity.HeatOutputPortBlockEntity
import com.pellano.blockentity.HeatPipeBlockEntity
import com.pellano.blockentity.HeatSinkBlockEntity
import com.pellano.blockentity.LogicDelayBlockEntity
import com.pellano.blockentity.LogicGateBlockEntity
import com.pellano.blockentity.LogicLevelEmitterBlockEntity
import com.pellano.blockentity.LogicRelayBlockEntity
import com.pellano.blockentity.LogicWireBlockEntity
import com.pellano.blockentity.MemoryCellBlockEntity
import com.pellano.blockentity.PressureSensorBlockEntity
import com.pellano.blockentity.PressureValveBlockEntity
import com.pellano.blockentity.RotaryLinearDriveBlockEntity
import com.pellano.blockentity.SolarHeaterBlockEntity
import com.pellano.blockentity.SteamCheckValveBlockEntity
import com.pellano.blockentity.SteamCompressorBlockEntity
import com.pellano.blockentity.SteamPipeBlockEntity
import com.pellano.blockentity.SteamPistonBlockEntity
import com.pellano.blockentity.SteamPumpBlockEntity
import com.pellano.blockentity.SteamTurbineBlockEntity
import com.pellano.blockentity.ThresholdConverterBlockEntity
import com.pellano.blockentity.WirelessReceiverBlockEntity
import com.pellano.blockentity.WirelessSenderBlockEntity
import com.pellano.item.LogicConfiguratorItem
import com.pellano.menu.GyroConfigMenu
import com.pellano.menu.LevelEmitterMenu
import com.pellano.menu.LogicWireMenu
import com.pellano.menu.MemoryCellMenu
import com.pellano.menu.PressureSensorMenu
import com.pellano.menu.PressureValveMenu
import com.pellano.menu.ThresholdConverterMenu
import com.pellano.steam.SteamMaterial
import net.minecraft.core.registries.Registries
import net.minecraft.world.flag.FeatureFlags
import net.minecraft.world.inventory.AbstractContainerMenu
import net.minecraft.world.inventory.MenuType
import net.minecraft.world.item.BlockItem
import net.minecraft.world.item.Item
import net.minecraft.world.level.block.Block
import net.minecraft.world.level.block.entity.BlockEntity
import net.minecraft.world.level.block.entity.BlockEntityType
import net.minecraft.world.level.block.state.BlockBehaviour
import net.neoforged.bus.api.IEventBus
import net.neoforged.neoforge.registries.DeferredHolder
import net.neoforged.neoforge.registries.DeferredRegister

/**
 * Every block, item, block entity type and menu type of the mod. Blocks are named after their
 * kind, so the level emitter is pellano:level_emitter and its item has the same id.
 */
object AeroRegistries {
    /**
     * All four registers use the pellano namespace and collect entries until register attaches
     * them to the mod bus.
     */
    val BLOCKS: DeferredRegister<Block> = DeferredRegister.create(Registries.BLOCK, PellaNo.MOD_ID)
    val ITEMS: DeferredRegister<Item> = DeferredRegister.create(Registries.ITEM, PellaNo.MOD_ID)
    val BLOCK_ENTITY_TYPES: DeferredRegister<BlockEntityType<*>> = DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, PellaNo.MOD_ID)
    val MENU_TYPES: DeferredRegister<MenuType<*>> = DeferredRegister.create(Registries.MENU, PellaNo.MOD_ID)

    /**
     * Registers one block per MachineKind, named by the lowercased enum name, so LOGIC_GATE
     * becomes logic_gate; associateWith keeps the enum's order.
     */
    val MACHINES: Map<MachineKind, DeferredHolder<Block, MachineBlock>> = MachineKind.entries.associateWith { kind ->
        BLOCKS.register(kind.name.lowercase()) { -> MachineBlock(kind, BlockBehaviour.Properties.of()) }
    }

    /**
     * A second heat sink: HeatSinkBlockEntity tells the two apart by the block.
     */
    val COOLER: DeferredHolder<Block, MachineBlock> = BLOCKS.register("cooler") { -> MachineBlock(MachineKind.HEAT_SINK, BlockBehaviour.Properties.of()) }
    /**
     * These aliases reuse the holders in MACHINES and register nothing new.
     */
    val SOLAR_HEATER = MACHINES.getValue(MachineKind.SOLAR_HEATER)
    /**
     * ADVANCED_HEAT_OUTPUT_PORT is read by the heat output port factory below to tell the two port
     * blocks apart.
     */
    val HEAT_OUTPUT_PORT = MACHINES.getValue(MachineKind.HEAT_OUTPUT_PORT)
    val ADVANCED_HEAT_OUTPUT_PORT = MACHINES.getValue(MachineKind.ADVANCED_HEAT_OUTPUT_PORT)
    val HEAT_SINK = MACHINES.getValue(MachineKind.HEAT_SINK)
    val LEVEL_EMITTER = MACHINES.getValue(MachineKind.LEVEL_EMITTER)
    val MEMORY_CELL = MACHINES.getValue(MachineKind.MEMORY_CELL)
    val LOGIC_WIRE = MACHINES.getValue(MachineKind.LOGIC_WIRE)
    val PRESSURE_SENSOR = MACHINES.getValue(MachineKind.PRESSURE_SENSOR)
    val PRESSURE_VALVE = MACHINES.getValue(MachineKind.PRESSURE_VALVE)
    val THRESHOLD_CONVERTER = MACHINES.getValue(MachineKind.THRESHOLD_CONVERTER)

    /**
     * Keyed by material and width: copper_steam_pipe, narrow_copper_steam_pipe and so on.
     */
    val STEAM_PIPES: Map<Pair<SteamMaterial, Boolean>, DeferredHolder<Block, SteamPipeBlock>> =
        SteamMaterial.entries.flatMap { material -> listOf(false, true).map { narrow -> material to narrow } }.associateWith { (material, narrow) ->
            val name = (if (narrow) "narrow_" else "") + material.id + "_steam_pipe"
            // listOf(false, true) makes two entries per material, the wide pipe before the narrow
            // one, each with its own SteamPipeBlock.
            BLOCKS.register(name) { -> SteamPipeBlock(material, narrow, BlockBehaviour.Properties.of()) }
        }
    /**
     * One heat pipe block covers all materials, which it keeps in its state.
     */
    val HEAT_PIPE: DeferredHolder<Block, HeatPipeBlock> = BLOCKS.register("heat_pipe") { -> HeatPipeBlock(BlockBehaviour.Properties.of()) }
    /**
     * Named by the lowercased kind plus _fluid_pipe, so COOLING_CORE becomes
     * cooling_core_fluid_pipe.
     */
    val FLUID_PIPES: Map<FluidPipeKind, DeferredHolder<Block, FluidPipeBlock>> = FluidPipeKind.entries.associateWith { kind ->
        BLOCKS.register(kind.name.lowercase() + "_fluid_pipe") { -> FluidPipeBlock(kind, BlockBehaviour.Properties.of()) }
    }
    /**
     * The gyro and drive blocks have no MachineKind, so their entity types below list them as
     * extra blocks.
     */
    val GYRO_STABILIZER: DeferredHolder<Block, GyroStabilizerBlock> = BLOCKS.register("gyro_stabilizer") { -> GyroStabilizerBlock(BlockBehaviour.Properties.of()) }
    val ROTARY_LINEAR_DRIVE: DeferredHolder<Block, RotaryLinearDriveBlock> = BLOCKS.register("rotary_linear_drive") { -> RotaryLinearDriveBlock(BlockBehaviour.Properties.of()) }

    /**
     * One block item per block, under the block's name, plus the configurator.
     */
    val BLOCK_ITEMS: List<DeferredHolder<Item, BlockItem>> = BLOCKS.entries.map { block ->
        ITEMS.register(block.id.path) { -> BlockItem(block.get(), Item.Properties()) }
    }
    /**
     * The configurator is the only item not made from a block. BLOCK_ITEMS above walks
     * BLOCKS.entries once, as this object initializes, so a block must be registered above that
     * point to get an item.
     */
    val LOGIC_CONFIGURATOR: DeferredHolder<Item, LogicConfiguratorItem> = ITEMS.register("logic_configurator") { -> LogicConfiguratorItem(Item.Properties()) }

    /**
     * Filled by entity as each type is declared; a kind passed to two calls keeps the later
     * holder.
     */
    private val typesByKind = mutableMapOf<MachineKind, DeferredHolder<BlockEntityType<*>, out BlockEntityType<*>>>()

    /**
     * Registers a block entity type valid for the given machine kinds and any extra blocks, and
     * remembers it for blockEntityTypeFor.
     */
    private fun <T : BlockEntity> entity(
        name: String,
        factory: BlockEntityType.BlockEntitySupplier<T>,
        kinds: List<MachineKind>,
        extraBlocks: () -> List<Block> = { emptyList() },
    ): DeferredHolder<BlockEntityType<*>, BlockEntityType<T>> {
        // The block list is built inside the supplier, so the holders' get() calls wait until the
        // type itself is registered; extraBlocks is a lambda for the same reason.
        val holder = BLOCK_ENTITY_TYPES.register(name) { ->
            val blocks = kinds.map { MACHINES.getValue(it).get() } + extraBlocks()
            // Builder.of takes the factory and every block the type is valid for; build(null)
            // passes no data-fixer type.
            BlockEntityType.Builder.of(factory, *blocks.toTypedArray()).build(null)
        }
        // Recorded at declaration, before the holder resolves, so blockEntityTypeFor can return
        // the holder from object initialization on.
        kinds.forEach { typesByKind[it] = holder }
        return holder
    }

    /**
     * Each of these types serves exactly one machine kind and builds its entity with the entity's
     * two-argument constructor.
     */
    val STEAM_COMPRESSOR_ENTITY = entity("steam_compressor", ::SteamCompressorBlockEntity, listOf(MachineKind.STEAM_COMPRESSOR))
    val STEAM_PUMP_ENTITY = entity("steam_pump", ::SteamPumpBlockEntity, listOf(MachineKind.STEAM_PUMP))
    val STEAM_TURBINE_ENTITY = entity("steam_turbine", ::SteamTurbineBlockEntity, listOf(MachineKind.STEAM_TURBINE))
    val THRESHOLD_CONVERTER_ENTITY = entity("threshold_converter", ::ThresholdConverterBlockEntity, listOf(MachineKind.THRESHOLD_CONVERTER))
    val LEVEL_EMITTER_ENTITY = entity("level_emitter", ::LogicLevelEmitterBlockEntity, listOf(MachineKind.LEVEL_EMITTER))
    val LOGIC_WIRE_ENTITY = entity("logic_wire", ::LogicWireBlockEntity, listOf(MachineKind.LOGIC_WIRE))
    val WIRELESS_SENDER_ENTITY = entity("wireless_sender", ::WirelessSenderBlockEntity, listOf(MachineKind.WIRELESS_SENDER))
    val WIRELESS_RECEIVER_ENTITY = entity("wireless_receiver", ::WirelessReceiverBlockEntity, listOf(MachineKind.WIRELESS_RECEIVER))
    val LOGIC_DELAY_ENTITY = entity("logic_delay", ::LogicDelayBlockEntity, listOf(MachineKind.LOGIC_DELAY))
    val LOGIC_RELAY_ENTITY = entity("logic_relay", ::LogicRelayBlockEntity, listOf(MachineKind.LOGIC_RELAY))
    val LOGIC_GATE_ENTITY = entity("logic_gate", ::LogicGateBlockEntity, listOf(MachineKind.LOGIC_GATE))
    val CALCULATOR_CONTROLLER_ENTITY = entity("calculator_controller", ::CalculatorControllerBlockEntity, listOf(MachineKind.CALCULATOR_CONTROLLER))
    val FULL_ADDER_CELL_ENTITY = entity("full_adder_cell", ::FullAdderCellBlockEntity, listOf(MachineKind.FULL_ADDER_CELL))
    val ENCODER_CELL_ENTITY = entity("encoder_cell", ::EncoderCellBlockEntity, listOf(MachineKind.ENCODER_CELL))
    val MEMORY_CELL_ENTITY = entity("memory_cell", ::MemoryCellBlockEntity, listOf(MachineKind.MEMORY_CELL))
    val STEAM_PISTON_ENTITY = entity("steam_piston", ::SteamPistonBlockEntity, listOf(MachineKind.STEAM_PISTON))
    val STEAM_CHECK_VALVE_ENTITY = entity("steam_check_valve", ::SteamCheckValveBlockEntity, listOf(MachineKind.STEAM_CHECK_VALVE))
    val PRESSURE_VALVE_ENTITY = entity("pressure_valve", ::PressureValveBlockEntity, listOf(MachineKind.PRESSURE_VALVE))
    val PRESSURE_SENSOR_ENTITY = entity("pressure_sensor", ::PressureSensorBlockEntity, listOf(MachineKind.PRESSURE_SENSOR))
    val BALLOON_OUTPUT_VALVE_ENTITY = entity("balloon_output_valve", ::BalloonOutputValveBlockEntity, listOf(MachineKind.BALLOON_OUTPUT_VALVE))
    val COOLING_INTAKE_VALVE_ENTITY = entity("cooling_intake_valve", ::CoolingIntakeValveBlockEntity, listOf(MachineKind.COOLING_INTAKE_VALVE))
    val COOLING_EXHAUST_VALVE_ENTITY = entity("cooling_exhaust_valve", ::CoolingExhaustValveBlockEntity, listOf(MachineKind.COOLING_EXHAUST_VALVE))

    /**
     * Shared by the fluid pipes and the cooling pipe machine. Its factory makes the pipe of the
     * block's kind, or the machine's CoolingPipeBlockEntity for the machine's block.
     */
    val COOLING_PIPE_ENTITY = entity(
        "cooling_pipe",
        { pos, state -> (state.block as? FluidPipeBlock)?.let { FluidPipeBlockEntity(pos, state, it.kind) } ?: CoolingPipeBlockEntity(pos, state) },
        listOf(MachineKind.COOLING_PIPE),
    ) { FLUID_PIPES.values.map { it.get() } }
    val HEAT_INPUT_PORT_ENTITY = entity("heat_input_port", ::HeatInputPortBlockEntity, listOf(MachineKind.HEAT_INPUT_PORT))
    /**
     * Both port kinds share one type. The factory passes true only for the advanced port's block,
     * so a HEAT_OUTPUT_PORT block gets false.
     */
    val HEAT_OUTPUT_PORT_ENTITY = entity(
        "heat_output_port",
        { pos, state -> HeatOutputPortBlockEntity(pos, state, state.block == ADVANCED_HEAT_OUTPUT_PORT.get()) },
        listOf(MachineKind.HEAT_OUTPUT_PORT, MachineKind.ADVANCED_HEAT_OUTPUT_PORT),
    )
    /**
     * COOLER is built with MachineKind.HEAT_SINK but joins this type as an extra block.
     * blockEntityTypeFor(HEAT_SINK) therefore returns the type that serves both blocks.
     */
    val HEAT_SINK_ENTITY = entity("heat_sink", ::HeatSinkBlockEntity, listOf(MachineKind.HEAT_SINK)) { listOf(COOLER.get()) }
    val SOLAR_HEATER_ENTITY = entity("solar_heater", ::SolarHeaterBlockEntity, listOf(MachineKind.SOLAR_HEATER))
    val ELECTRIC_HEATER_ENTITY = entity("electric_heater", ::ElectricHeaterBlockEntity, listOf(MachineKind.ELECTRIC_HEATER))
    /**
     * No kinds are given, so blockEntityTypeFor never returns this type. The factory asks the
     * SteamPipeBlock for its entity, and the two as casts throw for any other block or entity
     * class.
     */
    val STEAM_PIPE_ENTITY = entity("steam_pipe", { pos, state -> (state.block as SteamPipeBlock).newBlockEntity(pos, state) as SteamPipeBlockEntity }, emptyList()) {
        STEAM_PIPES.values.map { it.get() }
    }
    /**
     * Like the steam pipe type, these three are reached only through their holders, not by kind.
     */
    val HEAT_PIPE_ENTITY = entity("heat_pipe", ::HeatPipeBlockEntity, emptyList()) { listOf(HEAT_PIPE.get()) }
    val GYRO_STABILIZER_ENTITY = entity("gyro_stabilizer", ::GyroStabilizerBlockEntity, emptyList()) { listOf(GYRO_STABILIZER.get()) }
    val ROTARY_LINEAR_DRIVE_ENTITY = entity("rotary_linear_drive", ::RotaryLinearDriveBlockEntity, emptyList()) { listOf(ROTARY_LINEAR_DRIVE.get()) }

    /**
     * Every menu type requires only the vanilla feature flag set.
     */
    private fun <M : AbstractContainerMenu> menu(name: String, factory: MenuType.MenuSupplier<M>): DeferredHolder<MenuType<*>, MenuType<M>> =
        MENU_TYPES.register(name) { -> MenuType(factory, FeatureFlags.VANILLA_SET) }

    /**
     * Each factory builds its menu from the window id and player inventory alone.
     */
    val GYRO_CONFIG_MENU = menu("gyro_config") { id, inventory -> GyroConfigMenu(id, inventory) }
    val LEVEL_EMITTER_MENU = menu("level_emitter") { id, inventory -> LevelEmitterMenu(id, inventory) }
    val LOGIC_WIRE_MENU = menu("logic_wire") { id, inventory -> LogicWireMenu(id, inventory) }
    val THRESHOLD_CONVERTER_MENU = menu("threshold_converter") { id, inventory -> ThresholdConverterMenu(id, inventory) }
    val PRESSURE_VALVE_MENU = menu("pressure_valve") { id, inventory -> PressureValveMenu(id, inventory) }
    val PRESSURE_SENSOR_MENU = menu("pressure_sensor") { id, inventory -> PressureSensorMenu(id, inventory) }
    val MEMORY_CELL_MENU = menu("memory_cell") { id, inventory -> MemoryCellMenu(id, inventory) }

    /**
     * Throws NoSuchElementException for a kind never passed to entity. ADVANCED_HEAT_OUTPUT_PORT,
     * for instance, maps to HEAT_OUTPUT_PORT_ENTITY.
     */
    fun blockEntityTypeFor(kind: MachineKind): DeferredHolder<BlockEntityType<*>, out BlockEntityType<*>> = typesByKind.getValue(kind)

    /**
     * Calling this touches the object, so every declaration above has run and every entry is in
     * its register before the four registers are attached.
     */
    fun register(modBus: IEventBus) {
        BLOCKS.register(modBus)
        ITEMS.register(modBus)
        BLOCK_ENTITY_TYPES.register(modBus)
        MENU_TYPES.register(modBus)
    }
}
