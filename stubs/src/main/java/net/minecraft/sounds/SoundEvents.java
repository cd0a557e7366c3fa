// Stand-in for Minecraft's SoundEvents: the sounds the mod plays.
package net.minecraft.sounds;

import net.minecraft.resources.ResourceLocation;

public class SoundEvents {
    public static final SoundEvent GLASS_BREAK = new SoundEvent(ResourceLocation.withDefaultNamespace("block.glass.break"));
    public static final SoundEvent FIRE_EXTINGUISH = new SoundEvent(ResourceLocation.withDefaultNamespace("block.fire.extinguish"));
}
