package com.pellano

import com.pellano.block.MachineKind
import com.pellano.registry.AeroRegistries
import net.minecraft.core.BlockPos
import net.minecraft.core.Direction
import net.minecraft.nbt.CompoundTag
import net.minecraft.server.level.ServerLevel
import net.minecraft.server.level.ServerPlayer
import net.minecraft.world.InteractionHand
import net.minecraft.world.InteractionResult
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.context.UseOnContext
import net.minecraft.world.level.ItemLike
import net.minecraft.world.level.block.entity.BlockEntity
import net.minecraft.world.level.block.state.BlockState
import net.minecraft.world.phys.BlockHitResult
import net.minecraft.world.phys.Vec3
import net.neoforged.api.distmarker.Dist
import net.neoforged.fml.loading.StandInHost
import java.util.function.Supplier

/**
 * Plays the mod as a player does: pellano loaded through the host stand-in's start, blocks placed
 * from their items, right-clicks through the player's game mode, and the level's own ticks.
 */
class Play(side: Dist = Dist.DEDICATED_SERVER) {
    val host: StandInHost = StandInHost.load(PellaNo.MOD_ID, side)
    val level: ServerLevel = host.level()
    val player: ServerPlayer = host.player()

    fun hit(pos: BlockPos, face: Direction = Direction.UP) =
        BlockHitResult(Vec3(pos.x + 0.5, pos.y + 0.5, pos.z + 0.5), face, pos, false)

    /**
     * Places the item's block at pos with the player looking [look]; machines face the player, so
     * looking WEST places them facing EAST.
     */
    fun place(item: ItemLike, pos: BlockPos, look: Direction = Direction.WEST): BlockPos {
        player.setLook(look)
        standBeside(pos)
        val stack = ItemStack(item)
        stack.useOn(UseOnContext(level, player, InteractionHand.MAIN_HAND, stack, hit(pos)))
        return pos
    }

    fun place(block: Supplier<out ItemLike>, pos: BlockPos, look: Direction = Direction.WEST) = place(block.get(), pos, look)

    fun place(kind: MachineKind, pos: BlockPos, look: Direction = Direction.WEST) = place(AeroRegistries.MACHINES.getValue(kind), pos, look)

    /**
     * Right-clicks pos holding [stack] (an empty hand by default), sneaking if asked.
     */
    fun use(pos: BlockPos, stack: ItemStack = ItemStack.EMPTY, sneaking: Boolean = false): InteractionResult {
        standBeside(pos)
        player.setShiftKeyDown(sneaking)
        player.setItemInHand(InteractionHand.MAIN_HAND, stack)
        val result = player.gameMode.useItemOn(player, level, stack, InteractionHand.MAIN_HAND, hit(pos))
        player.setShiftKeyDown(false)
        return result
    }

    /**
     * The last action-bar message, in the lang file's words.
     */
    val lastMessage: String get() = player.messages.last().string

    fun set(pos: BlockPos, state: BlockState) = level.setBlock(pos, state, 3)

    fun tick(times: Int = 1) = repeat(times) { level.tick() }

    @Suppress("UNCHECKED_CAST")
    fun <T : BlockEntity> entity(pos: BlockPos): T = level.getBlockEntity(pos) as T

    /**
     * A fresh entity of the same type, loaded from what this one saves, as after a world reload;
     * [edit] changes the saved tag first.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T : BlockEntity> reload(blockEntity: T, edit: CompoundTag.() -> Unit = {}): T {
        val copy = blockEntity.type.create(blockEntity.blockPos, blockEntity.blockState) as T
        copy.loadWithComponents(blockEntity.saveWithoutMetadata(level.registryAccess()).apply(edit), level.registryAccess())
        return copy
    }

    private fun standBeside(pos: BlockPos) = player.setPos(pos.x + 0.5, pos.y + 1.0, pos.z + 2.5)
}
