// Stand-in for Minecraft's TagKey: a named tag; membership read from data/<ns>/tags/<registry>/<path>.json.
package net.minecraft.tags;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public record TagKey<T>(ResourceKey<? extends Registry<T>> registry, ResourceLocation location) {
    private static final Map<TagKey<?>, Set<ResourceLocation>> MEMBERS = new ConcurrentHashMap<>();

    public static <T> TagKey<T> create(ResourceKey<? extends Registry<T>> registry, ResourceLocation location) {
        return new TagKey<>(registry, location);
    }

    /** Stand-in: whether the value with this id is in the tag (nested #tags resolved). */
    public boolean contains(ResourceLocation id) {
        // Membership is cached for the life of the JVM; the game rebuilds tags on each data
        // reload.
        return MEMBERS.computeIfAbsent(this, k -> resolve(location, new HashSet<>())).contains(id);
    }

    private Set<ResourceLocation> resolve(ResourceLocation tag, Set<ResourceLocation> visiting) {
        Set<ResourceLocation> ids = new HashSet<>();
        if (!visiting.add(tag)) return ids;
        String file = "data/" + tag.getNamespace() + "/tags/" + registry.location().getPath() + "/" + tag.getPath() + ".json";
        try {
            // Every matching file on the classpath is merged and "replace" is ignored; in the game
            // it drops the entries from earlier packs.
            for (URL url : Collections.list(TagKey.class.getClassLoader().getResources(file))) {
                try (Reader in = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                    for (JsonElement value : JsonParser.parseReader(in).getAsJsonObject().getAsJsonArray("values")) {
                        String entry = value instanceof JsonObject o ? o.get("id").getAsString() : value.getAsString();
                        if (entry.startsWith("#")) ids.addAll(resolve(ResourceLocation.parse(entry.substring(1)), visiting));
                        else ids.add(ResourceLocation.parse(entry));
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return ids;
    }
}
