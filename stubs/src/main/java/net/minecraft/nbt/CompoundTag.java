// Stand-in for Minecraft's CompoundTag: named values; a missing key reads 0/false.
package net.minecraft.nbt;

import java.util.Map;
import java.util.TreeMap;

public class CompoundTag {
    private final Map<String, Object> values = new TreeMap<>();

    public boolean contains(String key) { return values.containsKey(key); }

    public void putInt(String key, int value) { values.put(key, value); }
    public void putFloat(String key, float value) { values.put(key, value); }
    public void putDouble(String key, double value) { values.put(key, value); }
    public void putBoolean(String key, boolean value) { values.put(key, (byte) (value ? 1 : 0)); }

    public int getInt(String key) { return number(key).intValue(); }
    public float getFloat(String key) { return number(key).floatValue(); }
    public double getDouble(String key) { return number(key).doubleValue(); }
    public boolean getBoolean(String key) { return number(key).byteValue() != 0; }

    private Number number(String key) { return values.get(key) instanceof Number n ? n : 0; }

    @Override public boolean equals(Object o) { return o instanceof CompoundTag t && t.values.equals(values); }
    @Override public int hashCode() { return values.hashCode(); }
    /**
     * Prints a Java map here, not Minecraft's SNBT text with typed suffixes such as 1.0f.
     */
    @Override public String toString() { return values.toString(); }
}
