/*
 * Holds steam pressure for a valve that takes steam in through its back face and, on each server
 * tick, pushes up to a fixed amount out through its front face into a balloon via
 * AeronauticsBridge. inputNode is the only steam endpoint; steamNodeForSide hands it out for the
 * back side, and it writes straight into the shared pressure field. Fast flow at high pressure
 * ruptures the valve, after which it refuses steam and slowly leaks until repairWithCopper clears
 * the flag. Pressure and the rupture flag persist in NBT, and the logic network sees the block as
 * active whenever pressure is above zero.
 */
package com.pellano.blockentity

import com.pellano.block.MachineBlock
import com.pellano.integration.AeronauticsBridge
import com.pellano.logic.LogicNetwork
import com.pellano.registry.AeroRegistries
import com.pellano.steam.CopperRepairable
import com.pellano.steam.SidedSteamNodeProvider
import com.pellano.steam.SteamConnectable
import com.pellano.steam.SteamNode

import net.minecraft.core.BlockPos
import net.minecraft.core.Direction
import net.minecraft.core.HolderLookup
import net.minecraft.core.particles.ParticleTypes
import net.minecraft.nbt.CompoundTag
import net.minecraft.server.level.ServerLevel
import net.minecraft.sounds.SoundEvents
import net.minecraft.sounds.SoundSource
import net.minecraft.world.level.block.entity.BlockEntity
import net.minecraft.world.level.block.state.BlockState

import kotlin.math.min

class BalloonOutputValveBlockEntity(pos: BlockPos, state: BlockState) :
    BlockEntity(AeroRegistries.BALLOON_OUTPUT_VALVE_ENTITY.get(), pos, state),
    SteamConnectable,
    SidedSteamNodeProvider,
    CopperRepairable {

    /**
     * Stays within 0 to STEAM_CAPACITY: receiveSteam adds at most the free space, draining takes
     * at most what is held, and loading clamps it.
     */
    private var pressure = 0.0
    private var ruptured = false

    private val inputNode = object : SteamNode {
        override val pressure: Double get() = this@BalloonOutputValveBlockEntity.pressure
        override val steamCapacity: Double get() = STEAM_CAPACITY

        override fun receiveSteam(amount: Double): Double {
            if (ruptured || amount <= 0.0) {
                return 0.0
            }
            // Example: at 250 of 256, an offer of 10 accepts 6 and returns 6, so the sender keeps
            // the remaining 4.
            val accepted = min(amount, STEAM_CAPACITY - pressure)
            this@BalloonOutputValveBlockEntity.pressure += accepted
            return accepted
        }

        // Input only: nothing can be drawn back out through this node.
        override fun extractSteam(amount: Double): Double = 0.0
    }

    override fun canConnectSteam(side: Direction): Boolean {
        val facing = blockState.getValue(MachineBlock.FACING)
        return side == facing.opposite
    }

    override fun steamNodeForSide(side: Direction): SteamNode? = if (canConnectSteam(side)) inputNode else null

    fun serverTick(level: ServerLevel, pos: BlockPos, state: BlockState) {
        val facing = state.getValue(MachineBlock.FACING)
        spawnSteamParticles(level, pos, facing)

        if (ruptured) {
            // After a burst from 220, the 49 left takes 41 ticks to leak out, and the block
            // reports active until it reaches zero.
            pressure = (pressure - RUPTURE_LEAK_PER_TICK).coerceAtLeast(0.0)
            LogicNetwork.setActive(level, pos, state, pressure > 0.0)
            setChanged()
            return
        }

        val maxOutput = min(pressure, MAX_OUTPUT_PER_TICK)
        var fed = 0.0
        // Feeding is all or nothing: if tryFeedBalloon reports failure, pressure is untouched and
        // fed stays 0, so a blocked outlet never bursts.
        if (maxOutput > 0.0 && AeronauticsBridge.tryFeedBalloon(level, pos, facing, maxOutput)) {
            pressure -= maxOutput
            fed = maxOutput
        }

        // Only steam actually fed counts as flow. The feed has already taken it away, so adding it
        // back gives the pressure at the start of the tick. Example: 220 drains 24 to 196; 196 +
        // 24 = 220 ≥ 200 and 24 ≥ 14, so it bursts and keeps 49.
        if (fed >= BURST_FLOW_THRESHOLD && pressure + fed >= BURST_PRESSURE_THRESHOLD) {
            ruptured = true
            pressure *= 0.25
            level.playSound(null, pos, SoundEvents.GLASS_BREAK, SoundSource.BLOCKS, 1.0f, 0.95f)
        }

        LogicNetwork.setActive(level, pos, state, pressure > 0.0)
        setChanged()
    }

    /**
     * Returns true only when a rupture was actually cleared; pressure is left as it is.
     */
    override fun repairWithCopper(): Boolean {
        val wasRuptured = ruptured
        ruptured = false
        setChanged()
        return wasRuptured
    }

    private fun spawnSteamParticles(level: ServerLevel, pos: BlockPos, facing: Direction) {
        // Runs before the rupture check in serverTick, so a ruptured valve still shows particles
        // while pressure remains.
        if (pressure <= 0.01) {
            return
        }

        // The 0.55 step along facing puts the origin just outside the front face, and the speeds
        // push the puff outward with a slight rise.
        val originX = pos.x + 0.5 + facing.stepX * 0.55
        val originY = pos.y + 0.6 + facing.stepY * 0.15
        val originZ = pos.z + 0.5 + facing.stepZ * 0.55
        val speedX = facing.stepX * 0.03
        val speedY = 0.02 + facing.stepY * 0.01
        val speedZ = facing.stepZ * 0.03

        level.sendParticles(
            ParticleTypes.CLOUD,
            originX,
            originY,
            originZ,
            2,
            speedX,
            speedY,
            speedZ,
            0.01,
        )
    }

    override fun loadAdditional(tag: CompoundTag, registries: HolderLookup.Provider) {
        super.loadAdditional(tag, registries)
        pressure = tag.getDouble("Pressure").coerceIn(0.0, STEAM_CAPACITY)
        ruptured = tag.getBoolean("Ruptured")
    }

    override fun saveAdditional(tag: CompoundTag, registries: HolderLookup.Provider) {
        super.saveAdditional(tag, registries)
        tag.putDouble("Pressure", pressure)
        tag.putBoolean("Ruptured", ruptured)
    }

    companion object {
        private const val STEAM_CAPACITY = 256.0
        private const val MAX_OUTPUT_PER_TICK = 24.0
        private const val BURST_FLOW_THRESHOLD = 14.0
        private const val BURST_PRESSURE_THRESHOLD = 200.0
        private const val RUPTURE_LEAK_PER_TICK = 1.2
    }
}
