/*
 * Pumps steam through a Create kinetic block: while the block turns, it moves steam from the steam
 * node behind its facing to the node in front. The server work in serverTick runs only once every
 * WORK_INTERVAL_TICKS. It scales rotation speed into a transfer amount, lets pump cap that by the
 * pressure difference, and turns the result into airflow per second. That airflow drives the
 * ACTIVE block state, is saved to NBT and is shown in the goggle tooltip.
 */
package com.pellano.blockentity

import com.pellano.block.MachineBlock
import com.pellano.registry.AeroRegistries
import com.pellano.steam.SteamConnectable
import com.pellano.steam.SteamNetwork
import com.pellano.steam.SteamNode
import com.pellano.util.DisplayFormats
import com.simibubi.create.content.kinetics.base.KineticBlockEntity
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour
import kotlin.math.abs
import kotlin.math.min
import net.minecraft.core.BlockPos
import net.minecraft.core.Direction
import net.minecraft.core.HolderLookup
import net.minecraft.nbt.CompoundTag
import net.minecraft.network.chat.Component
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.level.block.state.BlockState

class SteamPumpBlockEntity(
    pos: BlockPos,
    state: BlockState,
) : KineticBlockEntity(AeroRegistries.STEAM_PUMP_ENTITY.get(), pos, state), SteamConnectable {
    /**
     * Steam moved per second over the last work window; persisted under "AirflowBps" and displayed
     * in the tooltip.
     */
    private var lastAirflowBps = 0.0
    /**
     * Airflow at the last setChanged call, so tiny fluctuations don't mark the block dirty.
     */
    private var prevAirflowBps = 0.0
    /**
     * Not persisted, so after a reload the next tick runs a work step straight away.
     */
    private var lastWorkTick = -1L

    override fun addBehaviours(behaviours: MutableList<BlockEntityBehaviour>) = Unit

    override fun tick() {
        super.tick()
        val serverLevel = level as? ServerLevel ?: return
        serverTick(serverLevel, blockPos, blockState)
    }

    fun serverTick(level: ServerLevel, pos: BlockPos, state: BlockState) {
        // Throttle: a step at tick 100 means ticks 101 to 104 return early and the next step is at
        // 105.
        if (level.gameTime - lastWorkTick < WORK_INTERVAL_TICKS) {
            return
        }
        lastWorkTick = level.gameTime
        val absSpeed = abs(speed)
        val facing = state.getValue(MachineBlock.FACING)
        val inputDirection = facing.opposite
        val inputNode = SteamNetwork.neighboringNode(level, pos, inputDirection)
        val outputNode = SteamNetwork.neighboringNode(level, pos, facing)
        // Below 1 RPM, or with either neighbor missing, nothing moves and airflow drops to zero.
        val moved = if (absSpeed < 1.0 || inputNode == null || outputNode == null) {
            0.0
        } else {
            // Speed 128 gives 8 per tick, or 40 per window; speeds of 256 or more are capped at 16
            // per tick, or 80.
            val ratePerTick = (absSpeed / 16.0).coerceIn(0.0, MAX_TRANSFER_PER_TICK)
            pump(inputNode, outputNode, ratePerTick * WORK_INTERVAL_TICKS)
        }
        // For example, 40 moved in a 5-tick window is 8 per tick, times 20 ticks per second, which
        // is 160.
        lastAirflowBps = moved / WORK_INTERVAL_TICKS * 20.0
        val active = lastAirflowBps > 0.0
        // The block state is replaced only when the flag actually changes.
        if (state.getValue(MachineBlock.ACTIVE) != active) {
            switchToBlockState(level, pos, state.setValue(MachineBlock.ACTIVE, active))
        }
        if (abs(lastAirflowBps - prevAirflowBps) > 0.01) {
            prevAirflowBps = lastAirflowBps
            setChanged()
        }
    }

    override fun calculateStressApplied(): Float {
        // Stress impact is constant and does not depend on speed or airflow.
        lastStressApplied = STRESS_IMPACT
        return STRESS_IMPACT
    }

    // Moves steam down the pressure gradient; whatever the output refuses goes back to the input.
    private fun pump(input: SteamNode, output: SteamNode, requestedAmount: Double): Double {
        // For example, input pressure 10 and output pressure 4 give a head of 6, so at most 3
        // moves.
        val pressureHead = (input.pressure - output.pressure).coerceAtLeast(0.0)
        val frictionLimitedAmount = min(requestedAmount, pressureHead * 0.50)
        if (frictionLimitedAmount <= 0.0) {
            return 0.0
        }
        val extracted = input.extractSteam(frictionLimitedAmount)
        val accepted = output.receiveSteam(extracted)
        if (accepted > 0.0) {
            output.notifyIncomingTemperature(accepted, input.steamTemperatureC)
        }
        // Steam the output refuses is returned to the input so it isn't lost.
        if (accepted < extracted) {
            input.receiveSteam(extracted - accepted)
        }
        return accepted
    }

    override fun canConnectSteam(side: Direction): Boolean {
        val facing = blockState.getValue(MachineBlock.FACING)
        // Only the front and back faces join the steam network.
        return side == facing || side == facing.opposite
    }

    override fun read(tag: CompoundTag, registries: HolderLookup.Provider, clientPacket: Boolean) {
        super.read(tag, registries, clientPacket)
        lastAirflowBps = tag.getDouble("AirflowBps")
    }

    override fun write(tag: CompoundTag, registries: HolderLookup.Provider, clientPacket: Boolean) {
        super.write(tag, registries, clientPacket)
        tag.putDouble("AirflowBps", lastAirflowBps)
    }

    override fun addToGoggleTooltip(tooltip: MutableList<Component>, isPlayerSneaking: Boolean): Boolean {
        super.addToGoggleTooltip(tooltip, isPlayerSneaking)
        tooltip.add(Component.translatable("goggles.pellano.steam_pump.airflow", DisplayFormats.flow(lastAirflowBps)))
        return true
    }

    companion object {
        private const val MAX_TRANSFER_PER_TICK = 16.0
        private const val WORK_INTERVAL_TICKS = 5L
        private const val STRESS_IMPACT = 2.0f
    }
}
