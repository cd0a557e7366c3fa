// Stand-in for Minecraft's ParticleTypes: the particle constants the mod sends.
package net.minecraft.core.particles;

import net.minecraft.resources.ResourceLocation;

public class ParticleTypes {
    public static final SimpleParticleType CLOUD = new SimpleParticleType(ResourceLocation.withDefaultNamespace("cloud"));
}
