package com.pellano.steam

import com.pellano.Play
import com.pellano.blockentity.SteamPipeBlockEntity
import com.pellano.registry.AeroRegistries
import net.minecraft.core.BlockPos
import net.minecraft.core.Direction
import net.minecraft.world.level.block.entity.BlockEntity
import net.neoforged.fml.ModList

/** A steam pipe of [material] placed at x,64,z, with [steam] put into it. */
internal fun Play.pipe(x: Int, z: Int = 0, steam: Double = 0.0, material: SteamMaterial = SteamMaterial.COPPER, narrow: Boolean = false): SteamPipeBlockEntity {
    val pos = place(AeroRegistries.STEAM_PIPES.getValue(material to narrow), BlockPos(x, 64, z))
    return entity<SteamPipeBlockEntity>(pos).also { it.receiveSteam(steam) }
}

/** A machine at x,64,z; looking WEST places it facing EAST, so its back is west and its front east. */
internal fun <T : BlockEntity> Play.machine(kind: com.pellano.block.MachineKind, x: Int, z: Int = 0, look: Direction = Direction.WEST): T =
    entity(place(kind, BlockPos(x, 64, z), look))

internal fun at(x: Int, z: Int = 0, y: Int = 64) = BlockPos(x, y, z)

/** Runs [body] with Create Aeronautics reported as loaded. */
internal fun withAeronautics(body: () -> Unit) {
    ModList.get().setLoaded("aeronautics", true)
    try { body() } finally { ModList.get().setLoaded("aeronautics", false) }
}
