/*
 * Simulates a steam pipe block as a node in the steam network. Each server tick it checks for
 * bursting and, on a position-staggered schedule, calls SteamNetwork.balance with a flow budget.
 * It then draws heat from neighbouring heat nodes, loses heat and applies thermal hazards. Steam
 * arrives through receiveSteam and leaves through extractSteam, and the inflow is summed into a
 * per-second airflow reading. A pipe that fills to capacity ruptures, refusing steam and bleeding
 * pressure until repaired. Changed state is saved to NBT and sent to clients in the same tag,
 * throttled by change thresholds and tick intervals.
 */
package com.pellano.blockentity

import com.pellano.block.SteamPipeBlock
import com.pellano.heat.HeatNetwork
import com.pellano.heat.HeatNode
import com.pellano.registry.AeroRegistries
import com.pellano.steam.CopperRepairable
import com.pellano.steam.SteamMaterial
import com.pellano.steam.SteamNetwork
import com.pellano.steam.SteamNode
import com.pellano.steam.SteamThermodynamics
import com.pellano.util.DisplayFormats
import com.pellano.util.ThermalHazards
import com.simibubi.create.api.equipment.goggles.IHaveGoggleInformation
import net.minecraft.core.BlockPos
import net.minecraft.core.Direction
import net.minecraft.core.HolderLookup
import net.minecraft.core.particles.ParticleTypes
import net.minecraft.nbt.CompoundTag
import net.minecraft.network.chat.Component
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket
import net.minecraft.server.level.ServerLevel
import net.minecraft.sounds.SoundEvents
import net.minecraft.sounds.SoundSource
import net.minecraft.world.level.Level
import net.minecraft.world.level.block.Block
import net.minecraft.world.level.block.entity.BlockEntity
import net.minecraft.world.level.block.state.BlockState
import kotlin.math.abs
import kotlin.math.min

class SteamPipeBlockEntity(
    pos: BlockPos,
    state: BlockState,
    private var material: SteamMaterial = SteamMaterial.COPPER,
    private var narrow: Boolean = false,
) : BlockEntity(AeroRegistries.STEAM_PIPE_ENTITY.get(), pos, state),
    SteamNode,
    CopperRepairable,
    IHaveGoggleInformation {
    override var pressure: Double = 0.0
        private set
    /**
     * A narrow pipe holds half the material's burst pressure; for example, a burst pressure of 100
     * gives a capacity of 50.
     */
    override val steamCapacity: Double get() = if (narrow) material.burstPressure * 0.5 else material.burstPressure
    override val baseTemperatureC: Double get() = baseTempC
    private var ruptured = false
    /**
     * Pressure at the end of the previous non-ruptured tick, used to detect a sudden jump.
     */
    private var lastPressure = 0.0
    /**
     * These prev values are the reference points for the dirty check in serverTick and change only
     * when a save is marked.
     */
    private var prevPressureSave = 0.0
    private var prevBaseTempCSave = 100.0
    private var lastClientSyncTick = 0L
    private var lastSaveMarkTick = 0L
    private var airflowSampleAmount = 0.0
    private var airflowSampleTick = 0L
    // Steam received per second, sampled over at least AIRFLOW_SAMPLE_TICKS ticks;
    // shown in the goggle tooltip.
    private var lastAirflowBps = 0.0
    private var prevAirflowBps = 0.0
    private var baseTempC = 100.0
    /**
     * Per-second flow limit, used for balancing only while the pipe is narrow.
     */
    private var narrowFlowLimitSps = defaultNarrowFlowLimit(material)

    fun serverTick(level: ServerLevel, pos: BlockPos, state: BlockState) {
        // While ruptured the pipe bleeds off pressure every tick and skips balancing.
        if (ruptured) {
            pressure = (pressure - 2.0).coerceAtLeast(0.0)
            // Adding the position's long value staggers the particle bursts between pipes, so each
            // pipe puffs once every 5 ticks but not all on the same tick.
            if ((level.gameTime + pos.asLong()) % RUPTURE_PARTICLE_INTERVAL_TICKS == 0L) {
                level.sendParticles(ParticleTypes.CLOUD, pos.x + 0.5, pos.y + 0.5, pos.z + 0.5, 8, 0.35, 0.35, 0.35, 0.02)
            }
            // Called before the early return so the ACTIVE property turns off while ruptured.
            updateActive(level, pos, state)
            if (abs(pressure - prevPressureSave) > 0.001) {
                // While ruptured, any pressure change above 0.001 marks a save at most every 20
                // ticks, instead of the 0.25 threshold and 100-tick interval used below.
                if (level.gameTime - lastSaveMarkTick >= 20L) {
                    prevPressureSave = pressure
                    lastSaveMarkTick = level.gameTime
                    setChanged()
                }
            }
            return
        }
        val burst = steamCapacity
        val pressureJump = pressure - lastPressure
        // A rise of three quarters of capacity since the previous tick explodes the pipe. With
        // capacity 50, a jump of 37.5 or more explodes, while a slow fill to 50 only ruptures.
        if (pressureJump >= burst * 0.75) {
            explode(level, pos, sudden = true)
            return
        } else if (pressure + PRESSURE_EPSILON >= burst) {
            rupture(level, pos)
        } else {
            // Narrow pipes convert the per-second limit to per tick. For example, 32 per second
            // becomes 1.6 per tick and 6.4 per balance call, since balancing runs every 4 ticks.
            val transfer = if (narrow) narrowFlowLimitSps / 20.0 else material.transferPerTick
            if ((level.gameTime + pos.asLong()) % BALANCE_INTERVAL_TICKS == 0L) {
                SteamNetwork.balance(level, pos, this, transfer * BALANCE_INTERVAL_TICKS.toDouble())
            }
        }
        lastPressure = pressure
        updateAirflowSample(level)

        // Draw heat from hotter adjacent heat nodes into the steam.
        exchangeAdjacentHeat(level, pos)

        // Cooling runs after heat is drawn in, and the floor of 20 stops the base temperature
        // falling further through this path.
        baseTempC = applyHeatLoss(level, material)
        ThermalHazards.apply(level, pos, steamTemperatureC)
        // Reads the current blockState rather than the tick's state parameter, because rupture may
        // already have changed it and writing the stale state would undo that.
        updateActive(level, pos, blockState)
        val dirty =
            abs(pressure - prevPressureSave) > 0.25 ||
                abs(baseTempC - prevBaseTempCSave) > 5.0 ||
                abs(lastAirflowBps - prevAirflowBps) > 0.01
        // The reference values update only when the save is marked, so a change inside the save
        // window stays dirty until then; clients get it at most once per sync window meanwhile
        // and again with the save mark.
        if (dirty) {
            if (level.gameTime - lastSaveMarkTick >= SAVE_MARK_INTERVAL_TICKS) {
                prevPressureSave = pressure
                prevBaseTempCSave = baseTempC
                prevAirflowBps = lastAirflowBps
                lastSaveMarkTick = level.gameTime
                setChanged()
            }
            // A sync is sent when the sync window has passed, or on the tick a save was just
            // marked.
            if (level.gameTime - lastClientSyncTick >= CLIENT_SYNC_INTERVAL_TICKS || lastSaveMarkTick == level.gameTime) {
                lastClientSyncTick = level.gameTime
                level.sendBlockUpdated(pos, state, state, Block.UPDATE_CLIENTS)
            }
        }
    }

    private fun applyHeatLoss(
        level: ServerLevel,
        material: SteamMaterial,
    ): Double {
        // A higher retention factor slows cooling: a factor of 2 loses 0.025 degrees per tick.
        val lossPerTick = 0.05 / material.heatRetentionFactor
        return (baseTempC - lossPerTick).coerceAtLeast(20.0)
    }

    /**
     * Draws heat from adjacent machine surfaces ([HeatNode]s) that are hotter than this
     * pipe's base temperature. Each unit of drawn heat raises the base temperature by
     * HEAT_TO_STEAM_TEMP_FACTOR, divided by the current pressure (at least 1).
     */
    private fun exchangeAdjacentHeat(
        level: ServerLevel,
        pos: BlockPos,
    ) {
        if (pressure <= PRESSURE_EPSILON) return
        // Asks HeatNetwork for a node on each of the six sides and skips sides that return none.
        val neighbors = Direction.values().mapNotNull { HeatNetwork.neighboringNode(level, pos, it) }
        if (neighbors.isEmpty()) return
        for (node in neighbors) {
            // baseTempC rises inside the loop, so later neighbours are compared against the
            // already raised temperature.
            if (node.heat <= baseTempC) continue // nothing to give
            val absorbed = node.extractHeat(minOf(HEAT_EXCHANGE_PER_TICK, node.heat - baseTempC))
            if (absorbed <= 0.0) continue
            // Example: at base 100, a neighbour at 104 and pressure 2, up to 4 heat is requested.
            // If all 4 is absorbed, the base rises by 4*3/2 = 6 to 106, clamped to 20..1200.
            baseTempC =
                (baseTempC + absorbed * HEAT_TO_STEAM_TEMP_FACTOR / pressure.coerceAtLeast(1.0))
                    .coerceIn(20.0, 1200.0)
        }
    }

    override fun receiveSteam(amount: Double): Double {
        if (ruptured || amount <= 0.0) return 0.0
        // Accepts only the remaining headroom. With capacity 50, pressure 45 and an offer of 10, 5
        // is taken and returned to the caller.
        val accepted = min(amount, (steamCapacity - pressure).coerceAtLeast(0.0))
        pressure += accepted
        // Only accepted inflow counts toward airflow; extraction is not recorded.
        recordAirflow(accepted)
        return accepted
    }

    override fun notifyIncomingTemperature(
        acceptedAmount: Double,
        sourceTemperatureC: Double,
    ) {
        // The result of SteamThermodynamics.mixedTemperatureC is clamped to -120..1000, the same
        // range loadAdditional applies.
        baseTempC =
            SteamThermodynamics
                .mixedTemperatureC(baseTempC, steamCapacity, sourceTemperatureC, acceptedAmount)
                .coerceIn(-120.0, 1000.0)
    }

    override fun extractSteam(amount: Double): Double {
        // Negative requests become zero, and pressure never drops below zero.
        val extracted = min(amount.coerceAtLeast(0.0), pressure)
        pressure -= extracted
        return extracted
    }

    private fun recordAirflow(amount: Double) {
        if (amount > 0.0) airflowSampleAmount += amount
    }

    private fun updateAirflowSample(level: ServerLevel) {
        // A zero tick marks that no sample window has started yet, so the first call only opens
        // the window.
        if (airflowSampleTick == 0L) {
            airflowSampleTick = level.gameTime
            return
        }
        val elapsed = level.gameTime - airflowSampleTick
        if (elapsed < AIRFLOW_SAMPLE_TICKS) return
        // Example: 30 steam received over 10 ticks gives 30/10*20 = 60 per second.
        lastAirflowBps = airflowSampleAmount / elapsed.coerceAtLeast(1L) * 20.0
        airflowSampleAmount = 0.0
        airflowSampleTick = level.gameTime
    }

    fun repair() {
        ruptured = false
        // Repair also vents 8 pressure, floored at zero, whether or not the pipe was ruptured.
        pressure = (pressure - 8.0).coerceAtLeast(0.0)
        val state = blockState
        if (state.hasProperty(SteamPipeBlock.RUPTURED)) {
            // level can be null here, so the block state is only updated when the entity is in a
            // level.
            level?.setBlock(worldPosition, state.setValue(SteamPipeBlock.RUPTURED, false), Block.UPDATE_ALL)
        }
        setChanged()
    }

    /**
     * Entering narrow mode starts from the default narrow limit, as a new narrow pipe does. Leaving
     * it restores the per-second rate, clamped to 8..128.
     */
    fun toggleNarrow(): Int {
        // Returns the new per-second limit so the caller can report it.
        narrow = !narrow
        narrowFlowLimitSps =
            if (narrow) {
                defaultNarrowFlowLimit(material)
            } else {
                (material.transferPerTick * 20.0).toInt().coerceIn(8, 128)
            }
        setChanged()
        return narrowFlowLimitSps
    }

    fun reinforce(nextMaterial: SteamMaterial) {
        // Only a higher rank replaces the material, so equal or lower materials are ignored.
        if (materialRank(nextMaterial) > materialRank(material)) {
            material = nextMaterial
            if (narrow) narrowFlowLimitSps = narrowFlowLimitSps.coerceAtMost(maxNarrowFlowLimit(material))
            setChanged()
        }
    }

    // The per-second rate, clamped to 8..128 and to the material's narrow maximum.
    private fun defaultNarrowFlowLimit(material: SteamMaterial): Int =
        (material.transferPerTick * 20.0).toInt().coerceIn(8, 128).coerceAtMost(maxNarrowFlowLimit(material))

    /**
     * Narrow limits are capped by material, from 64 for copper up to 128 for diamond and
     * netherite.
     */
    private fun maxNarrowFlowLimit(material: SteamMaterial): Int =
        when (material) {
            SteamMaterial.COPPER -> 64
            SteamMaterial.IRON -> 96
            SteamMaterial.GOLD -> 96
            SteamMaterial.DIAMOND -> 128
            SteamMaterial.NETHERITE -> 128
        }

    private fun materialRank(material: SteamMaterial): Int =
        when (material) {
            SteamMaterial.COPPER -> 0
            SteamMaterial.IRON -> 1
            SteamMaterial.GOLD -> 2
            SteamMaterial.DIAMOND -> 3
            SteamMaterial.NETHERITE -> 4
        }

    fun cycleNarrowFlowLimit(): Int {
        // A pipe that is not narrow is left unchanged, and its material's per-second rate is
        // returned.
        if (!narrow) return (material.transferPerTick * 20.0).toInt()
        val maxNarrow = maxNarrowFlowLimit(material)
        // Relies on FLOW_LIMIT_SPS being ascending. For copper, the allowed values are 8, 16, 32
        // and 64.
        val allowed = FLOW_LIMIT_SPS.filter { it <= maxNarrow }
        if (allowed.isEmpty()) {
            narrowFlowLimitSps = defaultNarrowFlowLimit(material)
            return narrowFlowLimitSps
        }
        val idx = allowed.indexOf(narrowFlowLimitSps)
        narrowFlowLimitSps =
            if (idx == -1 || idx == allowed.lastIndex) {
                allowed.first()
            } else {
                allowed[idx + 1]
            }
        setChanged()
        return narrowFlowLimitSps
    }

    private fun rupture(
        level: ServerLevel,
        pos: BlockPos,
    ) {
        ruptured = true
        // Rupturing keeps 35% of the pressure, which then drains by 2 per tick in serverTick.
        pressure *= 0.35
        val state = blockState
        if (state.hasProperty(SteamPipeBlock.RUPTURED)) {
            // Sets RUPTURED and clears ACTIVE in one block update.
            level.setBlock(
                pos,
                state.setValue(SteamPipeBlock.RUPTURED, true).setValue(SteamPipeBlock.ACTIVE, false),
                Block.UPDATE_ALL,
            )
        }
        level.levelEvent(2001, pos, Block.getId(blockState))
        level.playSound(null, pos, SoundEvents.GLASS_BREAK, SoundSource.BLOCKS, 1f, 0.85f)
    }

    private fun explode(
        level: ServerLevel,
        pos: BlockPos,
        sudden: Boolean,
    ) {
        pressure = 0.0
        // The block is removed before the explosion, so the pipe does not remain in the world
        // afterwards.
        level.removeBlock(pos, false)
        level.explode(null, pos.x + 0.5, pos.y + 0.5, pos.z + 0.5, if (sudden) 2f else 0.75f, Level.ExplosionInteraction.BLOCK)
    }

    private fun updateActive(
        level: ServerLevel,
        pos: BlockPos,
        state: BlockState,
    ) {
        val active = pressure > 0.05 && !ruptured
        // setBlock is called only when ACTIVE actually differs, so steady pipes cause no block
        // updates.
        if (state.getValue(SteamPipeBlock.ACTIVE) != active) {
            level.setBlock(pos, state.setValue(SteamPipeBlock.ACTIVE, active), Block.UPDATE_ALL)
        }
    }

    override fun loadAdditional(
        tag: CompoundTag,
        registries: HolderLookup.Provider,
    ) {
        super.loadAdditional(tag, registries)
        pressure = tag.getDouble("Pressure")
        lastPressure = tag.getDouble("LastPressure")
        lastAirflowBps = tag.getDouble("AirflowBps")
        // Seeding prevAirflowBps from the loaded value stops the first tick after loading from
        // treating airflow as changed.
        prevAirflowBps = lastAirflowBps
        ruptured = tag.getBoolean("Ruptured")
        // The material index is clamped to a valid ordinal, so an out-of-range value loads as the
        // nearest end of the SteamMaterial entries.
        val matIdx = tag.getInt("Material").coerceIn(0, SteamMaterial.entries.size - 1)
        material = SteamMaterial.entries[matIdx]
        narrow = tag.getBoolean("Narrow")
        baseTempC = tag.getDouble("BaseTempC").coerceIn(-120.0, 1000.0)
        narrowFlowLimitSps = tag.getInt("NarrowFlowLimitSps").coerceIn(8, 128)
        // The loaded limit is clamped to 8..128, and narrow pipes are also clamped to their
        // material's maximum.
        if (narrow) narrowFlowLimitSps = narrowFlowLimitSps.coerceAtMost(maxNarrowFlowLimit(material))
    }

    override fun saveAdditional(
        tag: CompoundTag,
        registries: HolderLookup.Provider,
    ) {
        super.saveAdditional(tag, registries)
        tag.putDouble("Pressure", pressure)
        tag.putDouble("LastPressure", lastPressure)
        tag.putBoolean("Ruptured", ruptured)
        // The material is stored by ordinal, so reordering the SteamMaterial entries changes which
        // material existing saves load as.
        tag.putInt("Material", material.ordinal)
        tag.putBoolean("Narrow", narrow)
        tag.putDouble("BaseTempC", baseTempC)
        tag.putInt("NarrowFlowLimitSps", narrowFlowLimitSps)
        tag.putDouble("AirflowBps", lastAirflowBps)
    }

    override fun repairWithCopper(): Boolean {
        // Reports whether copper fixed a rupture, although repair runs either way.
        val wasRuptured = ruptured
        repair()
        return wasRuptured
    }

    override fun addToGoggleTooltip(
        tooltip: MutableList<Component>,
        isPlayerSneaking: Boolean,
    ): Boolean {
        // Shows the narrow limit, or the material's per-second rate for a pipe that is not narrow.
        val flow = if (narrow) narrowFlowLimitSps else (material.transferPerTick * 20.0).toInt()
        tooltip.add(Component.translatable("goggles.pellano.steam_pipe.pressure", "%.2f".format(pressure)))
        tooltip.add(Component.translatable("goggles.pellano.steam_pipe.temp", "%.1f".format(steamTemperatureC)))
        tooltip.add(Component.translatable("goggles.pellano.steam_pipe.flow", flow))
        tooltip.add(
            Component.translatable(
                "goggles.pellano.steam_pipe.airflow",
                DisplayFormats.flow(lastAirflowBps),
            ),
        )
        return true
    }

    override fun getUpdatePacket(): ClientboundBlockEntityDataPacket = ClientboundBlockEntityDataPacket.create(this)

    /**
     * Clients receive the full save data, so the tooltip values match the server after each
     * sendBlockUpdated.
     */
    override fun getUpdateTag(registries: HolderLookup.Provider): CompoundTag =
        CompoundTag().also { saveAdditional(it, registries) }

    companion object {
        private const val PRESSURE_EPSILON = 0.01
        /**
         * Must stay in ascending order for cycleNarrowFlowLimit to step upward and wrap.
         */
        private val FLOW_LIMIT_SPS = listOf(8, 16, 32, 64, 128)
        private const val CLIENT_SYNC_INTERVAL_TICKS = 20L
        private const val SAVE_MARK_INTERVAL_TICKS = 100L
        private const val BALANCE_INTERVAL_TICKS = 4L
        private const val AIRFLOW_SAMPLE_TICKS = 10L

        // Maximum heat drawn from one adjacent surface per tick, and the steam-temperature
        // rise per heat unit drawn (divided by the pipe's pressure).
        private const val HEAT_EXCHANGE_PER_TICK = 8.0
        private const val HEAT_TO_STEAM_TEMP_FACTOR = 3.0
        private const val RUPTURE_PARTICLE_INTERVAL_TICKS = 5L
    }
}
