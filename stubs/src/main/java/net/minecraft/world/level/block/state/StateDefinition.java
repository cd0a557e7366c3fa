// Stand-in for Minecraft's StateDefinition: the properties a block's states have, and its first state.
package net.minecraft.world.level.block.state;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiFunction;
import net.minecraft.world.level.block.state.properties.Property;

public class StateDefinition<O, S> {
    private final S any;

    private StateDefinition(O owner, Collection<Property<?>> properties, BiFunction<O, Map<Property<?>, Comparable<?>>, S> factory) {
        Map<Property<?>, Comparable<?>> values = new LinkedHashMap<>();
        properties.forEach(p -> values.put(p, p.getPossibleValues().get(0)));
        // Only this one state is built, each property at its first possible value; Minecraft
        // builds every combination up front.
        any = factory.apply(owner, Collections.unmodifiableMap(values));
    }

    public S any() { return any; }

    public static class Builder<O, S> {
        private final O owner;
        private final Map<String, Property<?>> properties = new LinkedHashMap<>();

        public Builder(O owner) { this.owner = owner; }

        public Builder<O, S> add(Property<?>... added) {
            for (Property<?> property : added) {
                if (properties.putIfAbsent(property.getName(), property) != null)
                    throw new IllegalArgumentException(owner + " has property " + property.getName() + " twice");
            }
            return this;
        }

        /** Stand-in: the factory makes a state from its owner and its property values. */
        public StateDefinition<O, S> create(BiFunction<O, Map<Property<?>, Comparable<?>>, S> factory) {
            return new StateDefinition<>(owner, Collections.unmodifiableCollection(properties.values()), factory);
        }
    }
}
