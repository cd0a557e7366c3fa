/*
 * Places one of each registered block, checks that each gets a block entity valid for its state,
 * then runs 100 server ticks.
 */
package com.pellano

import com.pellano.registry.AeroRegistries
import net.minecraft.core.BlockPos
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class BootTest {
    @Test
    fun `every registered block makes its entity and ticks in a server level`() {
        val play = Play()
        val blocks = AeroRegistries.BLOCKS.entries.map { it.get() }
        assertTrue(blocks.size >= 47, "registered blocks: ${blocks.size}")
        // Blocks sit four apart along x, so the tenth, at index 9, lands at (36, 64, 0).
        val placed = blocks.mapIndexed { index, block -> play.place(block, BlockPos(index * 4, 64, 0)) }
        placed.forEachIndexed { index, pos ->
            assertEquals(blocks[index], play.level.getBlockState(pos).block)
            val blockEntity = play.level.getBlockEntity(pos)
            assertTrue(blockEntity != null && blockEntity.type.isValid(play.level.getBlockState(pos)), "entity of ${blocks[index]}")
        }
        play.tick(100)
    }
}
