// Stand-in for Minecraft's MappedRegistry: insertion-ordered id<->value maps.
package net.minecraft.core;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class MappedRegistry<T> implements DefaultedRegistry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final ResourceLocation defaultKey;
    private final Map<ResourceLocation, T> byId = new LinkedHashMap<>();
    private final Map<T, ResourceLocation> byValue = new IdentityHashMap<>();

    /** defaultKey may be null: then unknown ids and values answer null. */
    public MappedRegistry(ResourceKey<? extends Registry<T>> key, ResourceLocation defaultKey) {
        this.key = key;
        this.defaultKey = defaultKey;
    }

    /**
     * Never frozen: registering works at any time here, while Minecraft's registry throws once
     * frozen.
     */
    void put(ResourceLocation id, T value) {
        if (byId.containsKey(id)) throw new IllegalStateException("Duplicate id " + id + " in " + key.location());
        if (byValue.containsKey(value)) throw new IllegalStateException("Value registered twice in " + key.location() + ": " + id);
        byId.put(id, value);
        byValue.put(value, id);
    }

    @Override public ResourceLocation getKey(T value) { return byValue.getOrDefault(value, defaultKey); }
    @Override public T get(ResourceLocation id) {
        T value = byId.get(id);
        return value != null || defaultKey == null ? value : byId.get(defaultKey);
    }
    @Override public boolean containsKey(ResourceLocation id) { return byId.containsKey(id); }
    @Override public Set<ResourceLocation> keySet() { return Collections.unmodifiableSet(byId.keySet()); }
    @Override public Iterator<T> iterator() { return Collections.unmodifiableCollection(byId.values()).iterator(); }
    @Override public String toString() { return "Registry[" + key.location() + "]"; }
}
