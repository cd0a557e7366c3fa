/*
 * Stores steam as a pressure value of up to 32.0, which other code adds through receiveSteam and
 * removes through extractSteam. On each server tick, when either cooling check passes, it
 * condenses part of the stored steam into a running water count. It reports the block as
 * logic-active whenever that count is above zero. Both values are saved to and loaded from the
 * block's tag.
 */
package com.pellano.blockentity

import com.pellano.integration.MekanismBridge
import com.pellano.logic.LogicNetwork
import com.pellano.registry.AeroRegistries
import com.pellano.steam.SteamNetwork
import com.pellano.steam.SteamNode
import net.minecraft.core.BlockPos
import net.minecraft.core.HolderLookup
import net.minecraft.nbt.CompoundTag
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.level.block.entity.BlockEntity
import net.minecraft.world.level.block.state.BlockState

class CoolingPipeBlockEntity(pos: BlockPos, state: BlockState) :
    BlockEntity(AeroRegistries.COOLING_PIPE_ENTITY.get(), pos, state), SteamNode {
    override var pressure = 0.0
        private set
    private val capacity = 32.0
    /**
     * This is a running total in mB. Once it is above zero, the active flag stays on.
     */
    private var recoveredWaterMb = 0

    override val steamCapacity get() = capacity

    fun serverTick(level: ServerLevel, pos: BlockPos, state: BlockState) {
        val hasCooling = SteamNetwork.hasCoolingWater(level, pos) || MekanismBridge.hasUsableSteam(level, pos)
        if (hasCooling && pressure > 0.0) {
            // At most 1.0 steam is condensed per tick, and each unit of steam becomes 1000 mB, so
            // condensing 0.4 adds 400 mB. The count stops at Int.MAX_VALUE instead of wrapping.
            val condensed = extractSteam(minOf(pressure, 1.0))
            recoveredWaterMb = (recoveredWaterMb.toLong() + (condensed * 1000.0).toInt()).coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
        }
        // This runs on every tick, whether or not anything condensed, so the flag always follows
        // the saved count.
        LogicNetwork.setActive(level, pos, state, recoveredWaterMb > 0)
        setChanged()
    }

    override fun receiveSteam(amount: Double): Double {
        // Negative offers count as zero, and acceptance is capped at the free space. For example,
        // at pressure 30.0 an offer of 5.0 accepts 2.0.
        val accepted = minOf(amount.coerceAtLeast(0.0), steamCapacity - pressure)
        pressure += accepted
        return accepted
    }

    override fun extractSteam(amount: Double): Double {
        // The amount is capped at what is stored. For example, asking for 1.0 at pressure 0.4
        // returns 0.4 and leaves 0.0.
        val extracted = minOf(amount.coerceAtLeast(0.0), pressure)
        pressure -= extracted
        return extracted
    }

    override fun loadAdditional(tag: CompoundTag, registries: HolderLookup.Provider) {
        super.loadAdditional(tag, registries)
        // A missing key reads as zero from these CompoundTag getters.
        pressure = tag.getDouble("Pressure")
        recoveredWaterMb = tag.getInt("WaterMb")
    }

    override fun saveAdditional(tag: CompoundTag, registries: HolderLookup.Provider) {
        super.saveAdditional(tag, registries)
        tag.putDouble("Pressure", pressure)
        tag.putInt("WaterMb", recoveredWaterMb)
    }
}
