// Stand-in for Minecraft's DefaultedRegistry: a registry that answers the default id/value for unknowns.
package net.minecraft.core;

public interface DefaultedRegistry<T> extends Registry<T> {
}
