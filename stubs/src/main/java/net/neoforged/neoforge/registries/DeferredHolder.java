// Stand-in for NeoForge's DeferredHolder: a registry entry that is filled when its RegisterEvent fires.
package net.neoforged.neoforge.registries;

import java.util.function.Supplier;
import net.minecraft.resources.ResourceLocation;

public class DeferredHolder<R, T extends R> implements Supplier<T> {
    private final ResourceLocation id;
    private volatile T value;

    DeferredHolder(ResourceLocation id) {
        this.id = id;
    }

    public ResourceLocation getId() {
        return id;
    }

    void bind(T registered) {
        value = registered;
    }

    @Override
    public T get() {
        T current = value;
        // An unbound entry throws IllegalStateException in this stub, unlike NeoForge's
        // DeferredHolder, which throws NullPointerException.
        if (current == null) throw new IllegalStateException("Registry entry not present yet: " + id);
        return current;
    }

    @Override
    public String toString() {
        return "DeferredHolder[" + id + "]";
    }
}
