/*
 * Lets the configurator item adjust a block entity and receive feedback text.
 */
package com.pellano.logic

import net.minecraft.network.chat.Component
import net.minecraft.world.entity.player.Player

interface ConfigurableBlockEntity {
    fun configure(player: Player, alternate: Boolean): Component
}
