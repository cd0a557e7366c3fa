/*
 * Turns energy (FE) drawn from neighbouring storages into heat, in cycles at most once every five
 * game ticks. Each cycle replaces the heat value with the energy taken that cycle divided by 64.
 * It then hands a scaled share to HeatNetwork.distribute and sets the logic-active flag. Heat
 * cannot be pushed in through receiveHeat; extractHeat is the only other thing that lowers it
 * between cycles. The same node answers for every side. Clients get the saved fields through the
 * update tag, and large changes are throttled to one send per 20 ticks.
 */
package com.pellano.blockentity

import com.pellano.heat.HeatConnectable
import com.pellano.heat.HeatNetwork
import com.pellano.heat.HeatNode
import com.pellano.heat.SidedHeatNodeProvider
import com.pellano.logic.LogicNetwork
import com.pellano.registry.AeroRegistries
import com.simibubi.create.api.equipment.goggles.IHaveGoggleInformation
import net.minecraft.core.BlockPos
import net.minecraft.core.Direction
import net.minecraft.core.HolderLookup
import net.minecraft.nbt.CompoundTag
import net.minecraft.network.chat.Component
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.level.block.Block
import net.minecraft.world.level.block.entity.BlockEntity
import net.minecraft.world.level.block.state.BlockState
import net.neoforged.neoforge.capabilities.Capabilities
import kotlin.math.abs

class ElectricHeaterBlockEntity(pos: BlockPos, state: BlockState) :
    BlockEntity(AeroRegistries.ELECTRIC_HEATER_ENTITY.get(), pos, state), HeatNode, HeatConnectable, SidedHeatNodeProvider, IHaveGoggleInformation {
    override var heat = 0.0
        private set
    private val capacity = 512.0
    private var lastConsumedFe = 0
    /**
     * Because this starts at -1, the first tick runs a cycle as soon as gameTime is at least 4.
     */
    private var lastWorkTick: Long = -1
    private var prevHeatFlow = 0.0
    private var lastClientSyncTick = 0L
    companion object {
        private const val WORK_INTERVAL_TICKS = 5L
        private const val MAX_FE_PER_CYCLE = 256
        /**
         * At most 256 FE per cycle divided by 64 gives a heat of at most 4.0, so the 512.0
         * capacity cap in serverTick never binds.
         */
        private const val FE_PER_WE = 64.0
        private const val CLIENT_SYNC_INTERVAL_TICKS = 20L
    }

    override val heatCapacity get() = capacity
    override fun canConnectHeat(side: Direction) = true
    override fun heatNodeForSide(side: Direction): HeatNode = this
    /**
     * Incoming heat is always refused with 0.0, so heat comes only from consumed energy.
     */
    override fun receiveHeat(amount: Double) = 0.0
    override fun extractHeat(amount: Double): Double {
        val extracted = minOf(amount.coerceAtLeast(0.0), heat)
        heat -= extracted
        return extracted
    }

    fun serverTick(level: ServerLevel, pos: BlockPos, state: BlockState) {
        // A cycle runs only after 5 or more ticks have passed. For example, with the last cycle at
        // tick 100, the next one runs at tick 105.
        if (level.gameTime - lastWorkTick < WORK_INTERVAL_TICKS) return
        lastWorkTick = level.gameTime
        lastConsumedFe = consumeNeighborEnergy(level, pos)
        // The heat value is overwritten, not added to. For example, 192 FE consumed gives 3.0.
        heat = minOf(lastConsumedFe / FE_PER_WE, capacity)
        // The heat is scaled by 5/20 before it is passed on. For example, 4.0 heat hands 1.0 to
        // distribute.
        HeatNetwork.distribute(level, pos, this, heat * WORK_INTERVAL_TICKS / 20.0)
        LogicNetwork.setActive(level, pos, state, heat > 0.0)
        // The block is only marked for saving when heat moves by more than 0.01 from what clients
        // were last sent, not on every cycle.
        if (abs(heat - prevHeatFlow) > 0.01) {
            setChanged()
            // Client updates go out at most once every CLIENT_SYNC_INTERVAL_TICKS; prevHeatFlow
            // moves only with them, so a change inside the window is sent once it ends.
            if (level.gameTime - lastClientSyncTick >= CLIENT_SYNC_INTERVAL_TICKS) {
                prevHeatFlow = heat
                lastClientSyncTick = level.gameTime
                level.sendBlockUpdated(pos, state, state, Block.UPDATE_CLIENTS)
            }
        }
    }

    private fun consumeNeighborEnergy(level: ServerLevel, pos: BlockPos): Int {
        var remaining = MAX_FE_PER_CYCLE
        var consumed = 0
        // Sides are visited in Direction.values() order, and each neighbour is asked from the side
        // that faces this block. Neighbours without an energy capability are skipped. Extraction
        // is real (not simulated), and it stops once the 256 FE budget is used up.
        for (direction in Direction.values()) {
            if (remaining <= 0) break
            val storage = level.getCapability(Capabilities.EnergyStorage.BLOCK, pos.relative(direction), direction.opposite) ?: continue
            val extracted = storage.extractEnergy(remaining, false)
            remaining -= extracted
            consumed += extracted
        }
        return consumed
    }

    override fun addToGoggleTooltip(tooltip: MutableList<Component>, isPlayerSneaking: Boolean): Boolean {
        // The heat is shown to one decimal place, for example 3.0.
        tooltip.add(Component.translatable("goggles.pellano.electric_heater.heat", "%.1f".format(heat)))
        tooltip.add(Component.translatable("goggles.pellano.electric_heater.fe", lastConsumedFe))
        return true
    }

    override fun loadAdditional(tag: CompoundTag, registries: HolderLookup.Provider) {
        super.loadAdditional(tag, registries)
        // The heat is read from the "HeatFlow" key, the same key saveAdditional writes.
        heat = tag.getDouble("HeatFlow")
        lastConsumedFe = tag.getInt("ConsumedFe")
    }

    override fun saveAdditional(tag: CompoundTag, registries: HolderLookup.Provider) {
        super.saveAdditional(tag, registries)
        tag.putDouble("HeatFlow", heat)
        tag.putInt("ConsumedFe", lastConsumedFe)
    }

    /**
     * The packet is built from getUpdateTag, so it carries the same saved fields.
     */
    override fun getUpdatePacket(): ClientboundBlockEntityDataPacket = ClientboundBlockEntityDataPacket.create(this)
    /**
     * The client tag carries the save, so the goggle tooltip shows what the server holds.
     */
    override fun getUpdateTag(registries: HolderLookup.Provider): CompoundTag = CompoundTag().also { saveAdditional(it, registries) }
}
