// Stand-in for NeoForge's ModList: which mod ids count as loaded (the loading mod, plus what a run sets).
package net.neoforged.fml;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class ModList {
    private static final ModList INSTANCE = new ModList();
    private final Set<String> loaded = ConcurrentHashMap.newKeySet();

    public static ModList get() {
        return INSTANCE;
    }

    public boolean isLoaded(String modId) {
        return loaded.contains(modId);
    }

    /** Stand-in only: declares a mod id present or absent for this run. */
    public void setLoaded(String modId, boolean isLoaded) {
        if (isLoaded) loaded.add(modId);
        else loaded.remove(modId);
    }
}
