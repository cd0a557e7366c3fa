// Stand-in for Mojang's MapCodec: only a type here; nothing is serialised through it.
package com.mojang.serialization;

public abstract class MapCodec<A> {
}
