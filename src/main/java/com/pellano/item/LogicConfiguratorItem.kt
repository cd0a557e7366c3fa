/*
 * Handles using this item on a block: block entities that offer a menu get it opened, configurable
 * ones are configured on the server with sneaking as the alternate mode, and anything else passes
 * to normal handling.
 */
package com.pellano.item

import com.pellano.logic.ConfigurableBlockEntity
import net.minecraft.server.level.ServerPlayer
import net.minecraft.world.InteractionResult
import net.minecraft.world.MenuProvider
import net.minecraft.world.item.Item
import net.minecraft.world.item.context.UseOnContext

class LogicConfiguratorItem(properties: Properties) : Item(properties) {
    override fun useOn(context: UseOnContext): InteractionResult {
        val level = context.level
        val player = context.player ?: return InteractionResult.PASS
        val blockEntity = level.getBlockEntity(context.clickedPos)
        // Checked first, so a block entity that is both a menu provider and configurable always
        // opens its menu and is never configured.
        if (blockEntity is MenuProvider) {
            if (!level.isClientSide && player is ServerPlayer) {
                player.openMenu(blockEntity)
            }
            return InteractionResult.sidedSuccess(level.isClientSide)
        }
        val configurable = blockEntity as? ConfigurableBlockEntity ?: return InteractionResult.PASS
        if (!level.isClientSide) {
            // Sneaking selects the alternate mode, and the returned text is shown above the hotbar
            // rather than in chat.
            val message = configurable.configure(player, player.isShiftKeyDown)
            player.displayClientMessage(message, true)
        }
        return InteractionResult.sidedSuccess(level.isClientSide)
    }
}
