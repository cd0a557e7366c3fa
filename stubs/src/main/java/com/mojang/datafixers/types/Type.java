// Stand-in for Mojang's datafixer Type: only a parameter type (always passed null).
package com.mojang.datafixers.types;

public interface Type<A> {
}
