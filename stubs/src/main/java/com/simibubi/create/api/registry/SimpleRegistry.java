// Stand-in for Create's SimpleRegistry: a map from a key (a block) to a registered value.
package com.simibubi.create.api.registry;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public interface SimpleRegistry<K, V> {
    void register(K key, V value);

    V get(K key);

    static <K, V> SimpleRegistry<K, V> create() {
        Map<K, V> entries = new ConcurrentHashMap<>();
        return new SimpleRegistry<>() {
            @Override
            public void register(K key, V value) {
                if (entries.putIfAbsent(key, value) != null) throw new IllegalArgumentException("Already registered: " + key);
            }

            @Override
            public V get(K key) {
                return entries.get(key);
            }
        };
    }
}
