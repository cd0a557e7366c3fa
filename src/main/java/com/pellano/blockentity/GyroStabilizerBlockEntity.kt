/*
 * Drives a kinetic gyro block each server tick: rotation speed becomes a redstone strength, the
 * strongest circuit input becomes a tilt direction and level, and both are handed to
 * AeronauticsBridge.tryApplyGyro with the player-chosen target direction. serverTick owns
 * redstoneOutput, tiltDirection and tiltLevel, while configure and setTargetDirection change
 * targetDirection, and the visual getters expose these fields for rendering. Each change is stored
 * through write and reaches clients either through the ACTIVE block-state switch or through an
 * explicit block update.
 */
package com.pellano.blockentity

import com.pellano.block.GyroStabilizerBlock
import com.pellano.integration.AeronauticsBridge
import com.pellano.logic.ConfigurableBlockEntity
import com.pellano.logic.LogicNetwork
import com.pellano.menu.GyroConfigMenu
import com.pellano.registry.AeroRegistries
import com.simibubi.create.content.kinetics.base.KineticBlockEntity
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour
import net.minecraft.core.BlockPos
import net.minecraft.core.Direction
import net.minecraft.core.HolderLookup
import net.minecraft.nbt.CompoundTag
import net.minecraft.network.chat.Component
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.MenuProvider
import net.minecraft.world.entity.player.Inventory
import net.minecraft.world.entity.player.Player
import net.minecraft.world.inventory.AbstractContainerMenu
import net.minecraft.world.inventory.ContainerLevelAccess
import net.minecraft.world.level.Level
import net.minecraft.world.level.block.Block
import net.minecraft.world.level.block.state.BlockState
import kotlin.math.abs
import kotlin.math.floor

class GyroStabilizerBlockEntity(
    pos: BlockPos,
    state: BlockState
) : KineticBlockEntity(AeroRegistries.GYRO_STABILIZER_ENTITY.get(), pos, state), MenuProvider, ConfigurableBlockEntity {
    var redstoneOutput = 0
        private set

    private var targetDirection: Direction = Direction.UP
    private var tiltDirection: Direction = Direction.NORTH
    private var tiltLevel = 0

    val visualTargetDirection: Direction
        get() = targetDirection

    val visualTiltDirection: Direction
        get() = tiltDirection

    val visualTiltLevel: Int
        get() = tiltLevel

    /**
     * Only the server runs the logic; on a client level the cast fails and tick stops after the
     * kinetic update.
     */
    override fun tick() {
        super.tick()

        val serverLevel = level as? ServerLevel ?: return
        serverTick(serverLevel, blockPos, blockState)
    }

    /**
     * Registers no behaviours.
     */
    override fun addBehaviours(behaviours: MutableList<BlockEntityBehaviour>) = Unit

    fun serverTick(level: ServerLevel, pos: BlockPos, state: BlockState) {
        val speed = getSpeed()
        val circuitTilt = LogicNetwork.readBestCircuitInput(level, pos)
        val previousTiltDirection = tiltDirection
        val previousTiltLevel = tiltLevel

        tiltDirection = circuitTilt.first
        tiltLevel = circuitTilt.second

        // Speeds under 1 give 0, otherwise 1 plus one level per full 16 of speed, capped at 15:
        // speed 32 gives 3, and speed 256 gives 17, clamped to 15.
        val nextOutput = if (abs(speed) < 1f) {
            0
        } else {
            (1 + floor(abs(speed) / 16f).toInt()).coerceIn(1, 15)
        }
        val active = nextOutput > 0 || tiltLevel > 0
        // A tilt change alone needs only a client sync, not a neighbour update.
        var needsClientSync = previousTiltDirection != tiltDirection || previousTiltLevel != tiltLevel

        if (redstoneOutput != nextOutput) {
            redstoneOutput = nextOutput
            setChanged()
            // Lets neighbours that read this block's output signal pick up the new strength.
            level.updateNeighbourForOutputSignal(pos, state.block)
            needsClientSync = true
        }

        // Switching the block state already pushes an update to clients
        if (state.getValue(GyroStabilizerBlock.ACTIVE) != active) {
            KineticBlockEntity.switchToBlockState(level, pos, state.setValue(GyroStabilizerBlock.ACTIVE, active))
            needsClientSync = false
        }

        if (needsClientSync) {
            syncToClient(level, state)
        }

        // Called on every server tick, whether or not any value changed.
        AeronauticsBridge.tryApplyGyro(
            level,
            pos,
            state,
            speed,
            nextOutput,
            targetDirection,
            tiltDirection,
            tiltLevel
        )
    }

    fun setTargetDirection(direction: Direction) {
        // Returning early skips marking the entity changed and sending a client update when the
        // direction is unchanged.
        if (targetDirection == direction) {
            return
        }

        targetDirection = direction
        syncToClient()
    }

    override fun configure(player: Player, alternate: Boolean): Component {
        val directions = Direction.values()
        val step = if (alternate) -1 else 1
        // Adding directions.size keeps the sum non-negative before the modulo, so stepping back
        // from DOWN (ordinal 0) wraps to EAST, and stepping back from UP (ordinal 1) gives DOWN.
        val index = (targetDirection.ordinal + step + directions.size) % directions.size
        setTargetDirection(directions[index])
        return Component.translatable("message.pellano.gyro_target", targetDirection.serializedName)
    }

    override fun getDisplayName(): Component {
        return Component.translatable("screen.pellano.gyro")
    }

    override fun createMenu(containerId: Int, playerInventory: Inventory, player: Player): AbstractContainerMenu {
        return GyroConfigMenu(containerId, playerInventory, ContainerLevelAccess.create(player.level(), blockPos), this)
    }

    override fun read(tag: CompoundTag, registries: HolderLookup.Provider, clientPacket: Boolean) {
        super.read(tag, registries, clientPacket)
        redstoneOutput = tag.getInt("RedstoneOutput").coerceIn(0, 15)
        // getOrElse only covers ordinals outside the array; an absent key reads as 0 and therefore
        // gives DOWN, not UP.
        targetDirection = Direction.values().getOrElse(tag.getInt("TargetDirection")) { Direction.UP }
        tiltDirection = Direction.values().getOrElse(tag.getInt("TiltDirection")) { Direction.NORTH }
        // Clamped to 0..128 so a stray tag value cannot give an out-of-range tilt level.
        tiltLevel = tag.getInt("TiltLevel").coerceIn(0, 128)
    }

    override fun write(tag: CompoundTag, registries: HolderLookup.Provider, clientPacket: Boolean) {
        super.write(tag, registries, clientPacket)
        tag.putInt("RedstoneOutput", redstoneOutput)
        tag.putInt("TargetDirection", targetDirection.ordinal)
        tag.putInt("TiltDirection", tiltDirection.ordinal)
        tag.putInt("TiltLevel", tiltLevel)
    }

    override fun getUpdatePacket(): ClientboundBlockEntityDataPacket {
        return ClientboundBlockEntityDataPacket.create(this)
    }

    override fun getUpdateTag(registries: HolderLookup.Provider): CompoundTag {
        val tag = CompoundTag()
        // Built through the save path, so clients receive the same fields that a save stores.
        saveAdditional(tag, registries)
        return tag
    }

    /**
     * Without a level only the dirty flag is set, because no update can be sent yet.
     */
    private fun syncToClient() {
        val level = level
        if (level == null) {
            setChanged()
            return
        }

        syncToClient(level, blockState)
    }

    private fun syncToClient(level: Level, state: BlockState) {
        setChanged()

        // On a client the call stops after marking the entity changed.
        if (!level.isClientSide) {
            // UPDATE_CLIENTS sends the block to clients without a neighbour update; clients never
            // send it.
            level.sendBlockUpdated(blockPos, state, state, Block.UPDATE_CLIENTS)
        }
    }
}
