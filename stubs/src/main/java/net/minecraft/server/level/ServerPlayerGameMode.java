// Stand-in for Minecraft's ServerPlayerGameMode: a player's right-click on a block, in the game's order.
package net.minecraft.server.level;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

public class ServerPlayerGameMode {
    protected final ServerPlayer player;

    public ServerPlayerGameMode(ServerPlayer player) { this.player = player; }

    /**
     * The block's item use first (skipped when sneaking with something in a hand); when it passes to
     * the default interaction with the main hand, the block's use without item; then the item's useOn.
     */
    public InteractionResult useItemOn(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand, BlockHitResult hit) {
        BlockState state = level.getBlockState(hit.getBlockPos());
        boolean handsBusy = !player.getItemInHand(InteractionHand.MAIN_HAND).isEmpty()
            || !player.getItemInHand(InteractionHand.OFF_HAND).isEmpty();
        if (!(player.isShiftKeyDown() && handsBusy)) {
            ItemInteractionResult onBlock = state.useItemOn(stack, level, player, hand, hit);
            if (onBlock.consumesAction()) return onBlock.result();
            if (onBlock == ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION && hand == InteractionHand.MAIN_HAND) {
                InteractionResult withoutItem = state.useWithoutItem(level, player, hit);
                if (withoutItem.consumesAction()) return withoutItem;
            }
        }
        if (stack.isEmpty()) return InteractionResult.PASS;
        return stack.useOn(new UseOnContext(level, player, hand, stack, hit));
    }
}
