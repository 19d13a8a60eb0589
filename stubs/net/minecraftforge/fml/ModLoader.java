// Stand-in for Forge 1.20.1's ModLoader (net.minecraftforge.fml): reads each META-INF/mods.toml on the classpath and
// constructs its mods' @Mod classes with an FMLJavaModLoadingContext (a dependency whose @Mod class is on the
// classpath first), attaches their @Mod.EventBusSubscriber classes (found by scanning the class files of the
// classpath's directories) to the mod's bus or the Forge bus, then fires on the mod buses, in order, a RegisterEvent
// per registry, RegisterCapabilitiesEvent, common setup and the client's setup and registration events.
package net.minecraftforge.fml;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import net.minecraft.client.Minecraft;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ClasspathResources;
import net.minecraft.resources.ResourceKey;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.capabilities.RegisterCapabilitiesEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegisterEvent;

public final class ModLoader {
    private static final String MOD_ANNOTATION = "Lnet/minecraftforge/fml/common/Mod";
    // Forge fires blocks first, then items, so later suppliers can use both.
    private static final List<ResourceKey<? extends Registry<?>>> REGISTRY_ORDER = List.of(
            ForgeRegistries.BLOCKS.getRegistryKey(), ForgeRegistries.ITEMS.getRegistryKey(),
            ForgeRegistries.ENTITY_TYPES.getRegistryKey(), ForgeRegistries.BLOCK_ENTITY_TYPES.getRegistryKey(),
            ForgeRegistries.FEATURES.getRegistryKey(), ForgeRegistries.MENU_TYPES.getRegistryKey(), Registries.f_279569_,
            ForgeRegistries.MOB_EFFECTS.getRegistryKey(), ForgeRegistries.PARTICLE_TYPES.getRegistryKey());

    private static final Map<String, FMLJavaModLoadingContext> LOADED = new LinkedHashMap<>();
    private static final Map<String, Class<?>> MOD_CLASSES = new LinkedHashMap<>();
    private static final List<Class<?>> SUBSCRIBERS = new ArrayList<>();
    private static final Map<String, List<String>> DEPENDENCIES = new LinkedHashMap<>();

    private ModLoader() {
    }

    public static synchronized boolean isLoaded(String modId) {
        return LOADED.containsKey(modId);
    }

    public static synchronized List<String> loadedMods() {
        return List.copyOf(LOADED.keySet());
    }

    // Loads every mod named by a mods.toml, once per process; the client's options receive the key mappings.
    public static synchronized void loadMods() {
        if (!LOADED.isEmpty()) {
            return;
        }
        scanClasses();
        for (Map.Entry<String, List<java.net.URL>> file : ClasspathResources.find(Pattern.compile("META-INF/mods\\.toml")).entrySet()) {
            for (java.net.URL url : file.getValue()) {
                readModsToml(ClasspathResources.read(url));
            }
        }
        for (String modId : new ArrayList<>(DEPENDENCIES.keySet())) {
            load(modId, new LinkedHashSet<>());
        }
        // Only these nine registries get a RegisterEvent, each mod bus receiving its own new event
        // in load order, whereas Forge fires one for every registry.
        for (ResourceKey<? extends Registry<?>> key : REGISTRY_ORDER) {
            postToModBuses(() -> new RegisterEvent(key));
        }
        postToModBuses(RegisterCapabilitiesEvent::new);
        // Forge also fires construction, inter-mod and load-complete events and runs setup across
        // mods in parallel; here each event goes to one mod bus after another on this thread.
        postToModBuses(FMLCommonSetupEvent::new);
        postToModBuses(FMLClientSetupEvent::new);
        postToModBuses(() -> new RegisterKeyMappingsEvent(Minecraft.m_91087_().f_91066_));
        postToModBuses(EntityRenderersEvent.RegisterRenderers::new);
        // The client then loads its resources: a renderer is built from each registered provider.
        Minecraft.m_91087_().m_91290_().loadRenderers(Minecraft.m_91087_());
        Minecraft.m_91087_().m_167982_().loadRenderers(Minecraft.m_91087_());
    }

    private static void postToModBuses(java.util.function.Supplier<Event> event) {
        for (FMLJavaModLoadingContext context : LOADED.values()) {
            context.getModEventBus().post(event.get());
        }
    }

    private static void load(String modId, Set<String> visiting) {
        if (LOADED.containsKey(modId) || !visiting.add(modId)) {
            return;
        }
        for (String dependency : DEPENDENCIES.getOrDefault(modId, List.of())) {
            // minecraft, forge, geckolib, curios: the host itself stands in for them.
            if (MOD_CLASSES.containsKey(dependency)) {
                load(dependency, visiting);
            }
        }
        Class<?> modClass = MOD_CLASSES.get(modId);
        if (modClass == null) {
            throw new IllegalStateException("mods.toml names mod " + modId + " but no @Mod(\"" + modId + "\") class is on the classpath");
        }
        FMLJavaModLoadingContext context = new FMLJavaModLoadingContext(modId);
        try {
            Constructor<?> withContext = Arrays.stream(modClass.getConstructors())
                    .filter(c -> c.getParameterCount() == 1 && c.getParameterTypes()[0] == FMLJavaModLoadingContext.class)
                    .findFirst().orElse(null);
            if (withContext != null) {
                withContext.newInstance(context);
            } else {
                modClass.getConstructor().newInstance();
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Failed to construct mod " + modId, e.getCause() != null ? e.getCause() : e);
        }
        LOADED.put(modId, context);
        for (Class<?> subscriber : SUBSCRIBERS) {
            Mod.EventBusSubscriber annotation = subscriber.getAnnotation(Mod.EventBusSubscriber.class);
            // This process is a client: CLIENT subscribers are attached too.
            if (annotation.modid().equals(modId) && Arrays.asList(annotation.value()).contains(Dist.CLIENT)) {
                if (annotation.bus() == Mod.EventBusSubscriber.Bus.MOD) {
                    context.getModEventBus().register(subscriber);
                } else {
                    MinecraftForge.EVENT_BUS.register(subscriber);
                }
            }
        }
    }

    // The [[mods]] ids and their [[dependencies.<id>]] modIds, from a mods.toml (one key = value a line).
    private static void readModsToml(String text) {
        String table = "";
        for (String raw : text.split("\n")) {
            String line = raw.trim();
            if (line.startsWith("[[") && line.endsWith("]]")) {
                table = line.substring(2, line.length() - 2).trim();
                continue;
            }
            int eq = line.indexOf('=');
            // Only modId keys count, so mandatory, versionRange, ordering and side are ignored:
            // any listed dependency whose @Mod class is present loads first, unlike Forge, which
            // checks version ranges and orders mods by the ordering value.
            if (line.startsWith("#") || eq < 0 || !line.substring(0, eq).trim().equals("modId")) {
                continue;
            }
            String value = line.substring(eq + 1).trim().replaceAll("^[\"']|[\"']$", "");
            if (table.equals("mods")) {
                DEPENDENCIES.computeIfAbsent(value, k -> new ArrayList<>());
            } else if (table.startsWith("dependencies.")) {
                DEPENDENCIES.computeIfAbsent(table.substring("dependencies.".length()), k -> new ArrayList<>()).add(value);
            }
        }
    }

    // Finds the @Mod and @Mod.EventBusSubscriber classes among the class files of the classpath's directories.
    private static void scanClasses() {
        ClassLoader loader = ModLoader.class.getClassLoader();
        for (File root : ClasspathResources.roots()) {
            // Jar files on the classpath are skipped, so only mods in class directories are found,
            // unlike Forge, which scans mod jars.
            if (!root.isDirectory()) {
                continue;
            }
            Path base = root.toPath();
            try (Stream<Path> walk = Files.walk(base)) {
                for (Path file : (Iterable<Path>) walk.filter(p -> p.toString().endsWith(".class"))::iterator) {
                    if (!new String(Files.readAllBytes(file), StandardCharsets.ISO_8859_1).contains(MOD_ANNOTATION)) {
                        continue;
                    }
                    String rel = base.relativize(file).toString().replace(File.separatorChar, '.');
                    Class<?> type = Class.forName(rel.substring(0, rel.length() - ".class".length()), false, loader);
                    Mod mod = type.getAnnotation(Mod.class);
                    if (mod != null) {
                        MOD_CLASSES.putIfAbsent(mod.value(), type);
                    }
                    if (type.isAnnotationPresent(Mod.EventBusSubscriber.class)) {
                        SUBSCRIBERS.add(type);
                    }
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
