// Stand-in for Minecraft's language table: every assets/*/lang/en_us.json on the classpath, read once.
package net.minecraft.network.chat;

import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Stream;

final class Language {
    private static Map<String, String> table;

    private Language() {}

    static synchronized String get(String key) {
        if (table == null) table = load();
        return table.get(key);
    }

    private static Map<String, String> load() {
        Map<String, String> result = new HashMap<>();
        ClassLoader loader = Language.class.getClassLoader();
        try {
            Set<String> namespaces = new TreeSet<>();
            for (URL root : Collections.list(loader.getResources("assets/"))) namespaces.addAll(namespaces(root));
            for (String namespace : namespaces) {
                // Only en_us.json files are read, whatever language is selected; the game's client
                // also applies the player's chosen language.
                for (URL file : Collections.list(loader.getResources("assets/" + namespace + "/lang/en_us.json"))) {
                    try (Reader in = new InputStreamReader(file.openStream(), StandardCharsets.UTF_8)) {
                        JsonParser.parseReader(in).getAsJsonObject().entrySet()
                            .forEach(e -> result.putIfAbsent(e.getKey(), e.getValue().getAsString()));
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return result;
    }

    /** The folder names under one classpath root's assets/, from a jar or a directory. */
    private static Set<String> namespaces(URL root) throws IOException {
        Set<String> names = new TreeSet<>();
        if (root.getProtocol().equals("jar")) {
            ((JarURLConnection) root.openConnection()).getJarFile().stream().map(e -> e.getName().split("/"))
                .filter(parts -> parts.length > 2 && parts[0].equals("assets")).forEach(parts -> names.add(parts[1]));
        } else {
            try (Stream<Path> dirs = Files.list(Path.of(root.toURI()))) {
                dirs.filter(Files::isDirectory).forEach(p -> names.add(p.getFileName().toString()));
            } catch (URISyntaxException e) {
                throw new IOException(e);
            }
        }
        return names;
    }
}
