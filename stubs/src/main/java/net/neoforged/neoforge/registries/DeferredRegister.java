// Stand-in for NeoForge's DeferredRegister: collects a mod's entries and registers them on the registry's RegisterEvent.
package net.neoforged.neoforge.registries;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.IEventBus;

public class DeferredRegister<T> {
    private final ResourceKey<? extends Registry<T>> registryKey;
    private final String namespace;
    private final Map<DeferredHolder<T, ? extends T>, Supplier<? extends T>> entries = new LinkedHashMap<>();
    private boolean attached;
    private boolean registered;

    protected DeferredRegister(ResourceKey<? extends Registry<T>> registryKey, String namespace) {
        this.registryKey = registryKey;
        this.namespace = namespace;
    }

    public static <T> DeferredRegister<T> create(ResourceKey<? extends Registry<T>> registryKey, String namespace) {
        return new DeferredRegister<>(registryKey, namespace);
    }

    public <I extends T> DeferredHolder<T, I> register(String name, Supplier<? extends I> supplier) {
        if (registered) throw new IllegalStateException("Cannot add " + name + ": " + registryKey.location() + " is already registered");
        DeferredHolder<T, I> holder = new DeferredHolder<>(ResourceLocation.fromNamespaceAndPath(namespace, name));
        if (entries.keySet().stream().anyMatch(h -> h.getId().equals(holder.getId())))
            throw new IllegalArgumentException("Duplicate registration " + holder.getId());
        entries.put(holder, supplier);
        return holder;
    }

    /** Listens for the RegisterEvent of this register's registry on the given (mod) bus. */
    public void register(IEventBus bus) {
        if (attached) throw new IllegalStateException("DeferredRegister for " + registryKey.location() + " is already on a bus");
        attached = true;
        bus.addListener(RegisterEvent.class, this::addEntries);
    }

    public Collection<DeferredHolder<T, ? extends T>> getEntries() {
        // Returns a snapshot, so holders added after this call are not in it; NeoForge returns a
        // live read-only view of its entries.
        return Collections.unmodifiableCollection(new ArrayList<>(entries.keySet()));
    }

    @SuppressWarnings("unchecked")
    private void addEntries(RegisterEvent event) {
        if (!event.getRegistryKey().equals(registryKey)) return;
        registered = true;
        Registry<T> registry = (Registry<T>) event.getRegistry();
        for (Map.Entry<DeferredHolder<T, ? extends T>, Supplier<? extends T>> entry : entries.entrySet()) {
            T value = entry.getValue().get();
            Registry.register(registry, entry.getKey().getId(), value);
            ((DeferredHolder<T, T>) entry.getKey()).bind(value);
        }
    }
}
