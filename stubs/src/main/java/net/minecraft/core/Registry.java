// Stand-in for Minecraft's Registry: ids to values, filled by register().
package net.minecraft.core;

import java.util.Set;
import net.minecraft.resources.ResourceLocation;

public interface Registry<T> extends Iterable<T> {
    ResourceLocation getKey(T value);
    T get(ResourceLocation id);
    boolean containsKey(ResourceLocation id);
    Set<ResourceLocation> keySet();

    @SuppressWarnings("unchecked")
    static <T> T register(Registry<? super T> registry, ResourceLocation id, T value) {
        ((MappedRegistry<Object>) (Registry<?>) registry).put(id, value);
        return value;
    }
}
