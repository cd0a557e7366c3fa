/*
 * Lets blocks share logic levels by dimension and channel without wires. Each publish replaces
 * that sender's previous entry and stamps it with the current game time. receive drops entries
 * more than 80 ticks old and returns the strongest level within range, so senders stay visible
 * only while they keep publishing.
 */
package com.pellano.logic

import net.minecraft.core.BlockPos
import net.minecraft.server.level.ServerLevel
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

object WirelessLogicBus {
    /**
     * Both publish and receive clamp channels to 1..3, so an out-of-range channel joins channel 1
     * or 3.
     */
    private data class SenderKey(val dimension: String, val channel: Int)
    private data class SenderEntry(val id: UUID, val pos: BlockPos, val level: Int, val gameTime: Long)

    /**
     * The inner map is keyed by sender id, so one sender holds one entry per channel.
     */
    private val entries = ConcurrentHashMap<SenderKey, MutableMap<UUID, SenderEntry>>()

    fun publish(level: ServerLevel, id: UUID, pos: BlockPos, channel: Int, signalLevel: Int) {
        val key = SenderKey(level.dimension().location().toString(), channel.coerceIn(1, 3))
        entries.computeIfAbsent(key) { ConcurrentHashMap() }[id] = SenderEntry(id, pos.immutable(), LogicLevel.clamp(signalLevel), level.gameTime)
    }

    fun receive(level: ServerLevel, pos: BlockPos, channel: Int, range: Int = 120): Int {
        val key = SenderKey(level.dimension().location().toString(), channel.coerceIn(1, 3))
        // The range is squared so it can be compared with distSqr without a square root. The
        // default of 120 gives 14400.
        val maxDistance = range * range
        var strongest = 0
        // A key with no entries, or with no sender in range, reads as 0.
        val senders = entries[key] ?: return 0
        // Senders that have not published for more than 80 ticks are dropped
        senders.values.removeIf { level.gameTime - it.gameTime > 80 }
        senders.values.forEach { sender ->
            if (sender.pos.distSqr(pos) <= maxDistance) strongest = maxOf(strongest, sender.level)
        }
        return strongest
    }
}
