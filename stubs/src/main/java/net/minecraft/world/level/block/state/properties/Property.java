// Stand-in for Minecraft's Property: a named block-state property with a fixed list of values.
package net.minecraft.world.level.block.state.properties;

import java.util.List;
import java.util.Objects;

public abstract class Property<T extends Comparable<T>> {
    private final String name;
    private final Class<T> valueClass;

    protected Property(String name, Class<T> valueClass) {
        this.name = name;
        this.valueClass = valueClass;
    }

    public String getName() { return name; }
    public Class<T> getValueClass() { return valueClass; }
    public abstract List<T> getPossibleValues();
    public abstract String getName(T value);

    @Override public boolean equals(Object o) {
        return o instanceof Property<?> p && p.getClass() == getClass() && p.name.equals(name)
            && p.valueClass == valueClass && p.getPossibleValues().equals(getPossibleValues());
    }
    @Override public int hashCode() { return Objects.hash(name, valueClass, getPossibleValues()); }
    /**
     * Prints only name and values; Minecraft's toString also names the class and value type.
     */
    @Override public String toString() { return name + getPossibleValues(); }
}
