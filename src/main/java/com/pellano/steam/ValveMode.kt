/*
 * Valve modes with keys; next wraps back to the first.
 */
package com.pellano.steam

enum class ValveMode(val key: String) {
    OVERFLOW("overflow"),
    DUMP_ALL("dump_all");

    fun next(): ValveMode = entries[(ordinal + 1) % entries.size]
}
