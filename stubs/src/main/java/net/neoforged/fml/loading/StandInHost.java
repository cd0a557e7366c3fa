// Stand-in for NeoForge's loader: boots one mod as NeoForge would and hands back a world to play in.
package net.neoforged.fml.loading;

import com.simibubi.create.AllBlockEntityTypes;
import com.simibubi.create.AllBlocks;
import com.simibubi.create.AllItems;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import net.minecraft.client.Minecraft;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterColorHandlersEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

/**
 * A mod boots once per JVM, as in a game: the first {@link #load} of a mod id constructs it and posts the
 * registry, setup and capability events; later loads share that. Each CLIENT load starts a fresh client and
 * posts the client registration events to it; a DEDICATED_SERVER load stops any client. Each host has its own level.
 */
public final class StandInHost {
    private static final Map<String, Boot> BOOTS = new HashMap<>();

    static {
        // The real bus logs through log4j-api; without an implementation it would warn on every run.
        if (System.getProperty("log4j2.loggerContextFactory") == null) {
            System.setProperty("log4j2.loggerContextFactory", "org.apache.logging.log4j.simple.SimpleLoggerContextFactory");
        }
    }

    private final Boot boot;
    private ServerLevel level;

    private StandInHost(Boot boot) {
        this.boot = boot;
    }

    public static synchronized StandInHost load(String modId, Dist side) {
        Boot boot = BOOTS.get(modId);
        if (boot == null) {
            boot = new Boot(modId, side);
            BOOTS.put(modId, boot);
        }
        if (side == Dist.CLIENT) boot.startClient();
        else Minecraft.stop();
        return new StandInHost(boot);
    }

    public IEventBus bus() {
        return boot.bus;
    }

    public ModContainer container() {
        return boot.container;
    }

    public Object mod() {
        return boot.mod;
    }

    /** This host's level, made on first use. */
    public ServerLevel level() {
        if (level == null) level = newLevel();
        return level;
    }

    public ServerLevel newLevel() {
        return new ServerLevel();
    }

    /** A new player added to this host's level. */
    public ServerPlayer player() {
        ServerPlayer player = new ServerPlayer(level());
        level().addFreshEntity(player);
        return player;
    }

    private static final class Boot {
        final String modId;
        final IEventBus bus = BusBuilder.builder().build();
        final ModContainer container;
        final List<Class<?>> subscribers = new ArrayList<>();
        final Set<Class<?>> registered = new LinkedHashSet<>();
        final Object mod;

        Boot(String modId, Dist side) {
            this.modId = modId;
            for (Class<?> type : List.of(Blocks.class, Items.class, AllBlocks.class, AllItems.class, AllBlockEntityTypes.class)) {
                forceInit(type);
            }
            ModList.get().setLoaded(modId, true);
            container = new ModContainer(modId, bus);
            Class<?> modClass = null;
            for (Class<?> type : scanModRoot()) {
                Mod mod = type.getAnnotation(Mod.class);
                if (mod != null && mod.value().equals(modId)) modClass = type;
                EventBusSubscriber subscriber = type.getAnnotation(EventBusSubscriber.class);
                // Only MOD-bus subscribers are kept; NeoForge also registers GAME-bus subscribers
                // on its game event bus, which this host never does.
                if (subscriber != null && subscriber.bus() == EventBusSubscriber.Bus.MOD
                        && (subscriber.modid().isEmpty() || subscriber.modid().equals(modId))) subscribers.add(type);
            }
            if (modClass == null) throw new IllegalStateException("No class annotated @Mod(\"" + modId + "\") beside its neoforge.mods.toml");
            mod = construct(modClass, side);
            registerSubscribers(side);
            // Only these four registries get a RegisterEvent; NeoForge posts one for every
            // registry.
            postRegistration(Registries.BLOCK);
            postRegistration(Registries.ITEM);
            postRegistration(Registries.BLOCK_ENTITY_TYPE);
            postRegistration(Registries.MENU);
            bus.post(new FMLCommonSetupEvent());
            RegisterCapabilitiesEvent capabilities = new RegisterCapabilitiesEvent();
            // Capabilities reach AllBlockEntityTypes by a direct call before the bus post;
            // NeoForge's loader only posts the event.
            AllBlockEntityTypes.registerCapabilities(capabilities);
            bus.post(capabilities);
        }

        void startClient() {
            registerSubscribers(Dist.CLIENT);
            Minecraft.start();
            bus.post(new RegisterMenuScreensEvent());
            bus.post(new EntityRenderersEvent.RegisterRenderers());
            bus.post(new RegisterColorHandlersEvent.Block());
        }

        private void registerSubscribers(Dist side) {
            for (Class<?> type : subscribers) {
                if (Arrays.asList(type.getAnnotation(EventBusSubscriber.class).value()).contains(side) && registered.add(type)) {
                    bus.register(type);
                }
            }
        }

        private <T> void postRegistration(ResourceKey<? extends Registry<T>> key) {
            bus.post(new RegisterEvent(key, BuiltInRegistries.get(key)));
        }

        /** Uses the public constructor with the most parameters, each of which must be the bus, the container or the side. */
        private Object construct(Class<?> modClass, Dist side) {
            // The widest usable constructor wins here; NeoForge instead requires the mod class to
            // have exactly one public constructor.
            Constructor<?> best = null;
            for (Constructor<?> candidate : modClass.getConstructors()) {
                boolean usable = Arrays.stream(candidate.getParameterTypes())
                        .allMatch(p -> p == IEventBus.class || p == ModContainer.class || p == Dist.class);
                if (usable && (best == null || candidate.getParameterCount() > best.getParameterCount())) best = candidate;
            }
            if (best == null) throw new IllegalStateException(modClass.getName() + " has no constructor taking (IEventBus, ModContainer, Dist)");
            Object[] args = Arrays.stream(best.getParameterTypes())
                    .map(p -> p == IEventBus.class ? bus : p == ModContainer.class ? container : side).toArray();
            try {
                return best.newInstance(args);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Failed to construct mod " + modId, e.getCause() != null ? e.getCause() : e);
            }
        }

        /** Classes of the classpath root (directory or jar) whose META-INF/neoforge.mods.toml declares this mod id,
         *  that carry @Mod or @EventBusSubscriber (found in the class bytes before loading). */
        private List<Class<?>> scanModRoot() {
            ClassLoader context = Thread.currentThread().getContextClassLoader();
            ClassLoader loader = context != null ? context : StandInHost.class.getClassLoader();
            Pattern declares = Pattern.compile("(?m)^\\s*modId\\s*=\\s*\"" + Pattern.quote(modId) + "\"");
            try {
                Enumeration<URL> tomls = loader.getResources("META-INF/neoforge.mods.toml");
                while (tomls.hasMoreElements()) {
                    URL toml = tomls.nextElement();
                    String text;
                    try (InputStream in = toml.openStream()) {
                        text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                    }
                    if (!declares.matcher(text).find()) continue;
                    List<Class<?>> found = new ArrayList<>();
                    for (Map.Entry<String, byte[]> entry : classFiles(toml).entrySet()) {
                        String bytes = new String(entry.getValue(), StandardCharsets.ISO_8859_1);
                        // A class qualifies when its raw bytes contain the annotation descriptor
                        // text, rather than through FML's bytecode annotation scan.
                        if (bytes.contains("Lnet/neoforged/fml/common/Mod;") || bytes.contains("Lnet/neoforged/fml/common/EventBusSubscriber;")) {
                            found.add(Class.forName(entry.getKey(), false, loader));
                        }
                    }
                    return found;
                }
            } catch (IOException | URISyntaxException | ClassNotFoundException e) {
                throw new IllegalStateException("Failed to scan mod " + modId, e);
            }
            throw new IllegalStateException("No META-INF/neoforge.mods.toml declares modId=\"" + modId + "\"");
        }

        private static Map<String, byte[]> classFiles(URL toml) throws IOException, URISyntaxException {
            Map<String, byte[]> classes = new HashMap<>();
            if (toml.getProtocol().equals("jar")) {
                JarURLConnection connection = (JarURLConnection) toml.openConnection();
                try (JarFile jar = new JarFile(Paths.get(connection.getJarFileURL().toURI()).toFile())) {
                    for (JarEntry entry : jar.stream().toList()) {
                        if (!entry.getName().endsWith(".class") || entry.getName().endsWith("module-info.class")) continue;
                        try (InputStream in = jar.getInputStream(entry)) {
                            classes.put(className(entry.getName()), in.readAllBytes());
                        }
                    }
                }
                return classes;
            }
            Path root = Paths.get(toml.toURI()).getParent().getParent();
            try (Stream<Path> files = Files.walk(root)) {
                for (Path file : files.filter(f -> f.toString().endsWith(".class")).toList()) {
                    classes.put(className(root.relativize(file).toString().replace('\\', '/')), Files.readAllBytes(file));
                }
            }
            return classes;
        }

        private static String className(String path) {
            return path.substring(0, path.length() - ".class".length()).replace('/', '.');
        }

        private static void forceInit(Class<?> type) {
            try {
                Class.forName(type.getName(), true, type.getClassLoader());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
