// Stand-in helper (no vanilla counterpart): tag contents read from data/<ns>/tags/<registry>/<path>.json on the classpath
// (plus BlockTags' and BiomeTags' copies of the vanilla tags named, since vanilla's data pack is not on the classpath).
package net.minecraft.tags;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.minecraft.core.Registry;
import net.minecraft.resources.ClasspathResources;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class TagData {
    private static final Pattern TAG_FILE = Pattern.compile("data/([^/]+)/tags/(.+)\\.json");
    // "<tag namespace>:<registry dir>/<tag path>" -> raw entries ("ns:id" or "#ns:tag"), after "replace" handling.
    private static Map<String, List<String>> raw;
    private static final Map<String, Set<ResourceLocation>> resolved = new HashMap<>();

    private TagData() {
    }

    // The folder under data/<ns>/tags/ that holds the tags of a registry, as 1.20.1 names them.
    public static String directory(ResourceKey<? extends Registry<?>> registry) {
        ResourceLocation id = registry.m_135782_();
        if (id.m_135827_().equals("minecraft")) {
            return switch (id.m_135815_()) {
                case "block", "item", "entity_type", "fluid", "game_event" -> id.m_135815_() + "s";
                default -> id.m_135815_();
            };
        }
        return id.m_135827_() + "/" + id.m_135815_();
    }

    public static synchronized void reload() {
        raw = null;
        resolved.clear();
    }

    public static synchronized Set<ResourceLocation> contents(ResourceKey<? extends Registry<?>> registry, ResourceLocation tag) {
        return resolve(directory(registry), tag, new HashSet<>());
    }

    private static String key(String directory, ResourceLocation tag) {
        return tag.m_135827_() + ":" + directory + "/" + tag.m_135815_();
    }

    private static Set<ResourceLocation> resolve(String directory, ResourceLocation tag, Set<String> visiting) {
        String key = key(directory, tag);
        Set<ResourceLocation> done = resolved.get(key);
        if (done != null) {
            return done;
        }
        if (!visiting.add(key)) {
            throw new IllegalStateException("Tag cycle through " + key);
        }
        Set<ResourceLocation> members = new LinkedHashSet<>();
        // An unknown tag, or one reached by a "#" reference that no file defines, resolves here to
        // an empty set without error, whereas vanilla's tag loader refuses to load a tag whose
        // required reference is missing.
        for (String entry : raw().getOrDefault(key, List.of())) {
            if (entry.startsWith("#")) {
                members.addAll(resolve(directory, new ResourceLocation(entry.substring(1)), visiting));
            } else {
                members.add(new ResourceLocation(entry));
            }
        }
        visiting.remove(key);
        Set<ResourceLocation> result = Set.copyOf(members);
        resolved.put(key, result);
        return result;
    }

    private static Map<String, List<String>> raw() {
        if (raw == null) {
            Map<String, List<String>> loaded = new HashMap<>();
            BlockTags.VANILLA.forEach((path, entries) -> loaded.put(key("blocks", new ResourceLocation("minecraft", path)), new ArrayList<>(List.of(entries))));
            BiomeTags.VANILLA.forEach((path, entries) -> loaded.put(key("worldgen/biome", new ResourceLocation("minecraft", path)), new ArrayList<>(List.of(entries))));
            for (Map.Entry<String, List<URL>> file : ClasspathResources.find(TAG_FILE).entrySet()) {
                Matcher m = TAG_FILE.matcher(file.getKey());
                m.matches();
                String key = m.group(1) + ":" + m.group(2);
                for (URL url : file.getValue()) {
                    JsonObject json = JsonParser.parseString(ClasspathResources.read(url)).getAsJsonObject();
                    List<String> entries = loaded.computeIfAbsent(key, k -> new ArrayList<>());
                    if (json.has("replace") && json.get("replace").getAsBoolean()) {
                        entries.clear();
                    }
                    for (JsonElement value : json.getAsJsonArray("values")) {
                        // Only the "id" of an object entry is kept and its "required" flag is
                        // ignored, so an optional entry naming an absent element stays in the
                        // contents; vanilla skips such entries.
                        entries.add(value.isJsonObject() ? value.getAsJsonObject().get("id").getAsString() : value.getAsString());
                    }
                }
            }
            raw = loaded;
        }
        return raw;
    }
}
