// Stand-in for Minecraft's ParticleOptions: what sendParticles is asked to show.
package net.minecraft.core.particles;

public interface ParticleOptions {
}
