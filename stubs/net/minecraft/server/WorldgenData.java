// Stand-in helper (no vanilla counterpart): the world-gen data of the mods on the classpath, read as the server loads
// its data packs: dimensions (data/<ns>/dimension), configured and placed features (data/<ns>/worldgen/...) and
// Forge's add_features biome modifiers (data/<ns>/forge/biome_modifier), whose features decorate each new chunk.
package net.minecraft.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ClasspathResources;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagData;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.FeatureConfiguration;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;
import net.minecraftforge.registries.ForgeRegistries;

public final class WorldgenData {
    private static final Pattern DATA_FILE = Pattern.compile("data/([^/]+)/(dimension|worldgen/configured_feature|worldgen/placed_feature|forge/biome_modifier)/(.+)\\.json");

    private record ConfiguredFeature(Feature<FeatureConfiguration> feature, FeatureConfiguration config) {
    }

    private record PlacedFeature(ResourceLocation feature, JsonArray placement) {
    }

    private record BiomeModifier(Predicate<ResourceLocation> biomes, List<ResourceLocation> features) {
    }

    private static final Map<ResourceLocation, JsonObject> DIMENSIONS = new LinkedHashMap<>();
    private static final Map<ResourceLocation, ConfiguredFeature> CONFIGURED = new LinkedHashMap<>();
    private static final Map<ResourceLocation, PlacedFeature> PLACED = new LinkedHashMap<>();
    private static final List<BiomeModifier> MODIFIERS = new ArrayList<>();

    private WorldgenData() {
    }

    // Reads every file anew (after the registries are built); tags are read again on first use.
    public static void load() {
        DIMENSIONS.clear();
        CONFIGURED.clear();
        PLACED.clear();
        MODIFIERS.clear();
        TagData.reload();
        for (Map.Entry<String, List<URL>> file : ClasspathResources.find(DATA_FILE).entrySet()) {
            Matcher m = DATA_FILE.matcher(file.getKey());
            m.matches();
            ResourceLocation id = new ResourceLocation(m.group(1), m.group(3));
            List<URL> urls = file.getValue();
            JsonObject json = JsonParser.parseString(ClasspathResources.read(urls.get(urls.size() - 1))).getAsJsonObject();
            switch (m.group(2)) {
                case "dimension" -> DIMENSIONS.put(id, json);
                case "worldgen/configured_feature" -> CONFIGURED.put(id, configured(id, json));
                case "worldgen/placed_feature" -> PLACED.put(id, new PlacedFeature(new ResourceLocation(json.get("feature").getAsString()),
                        json.has("placement") ? json.getAsJsonArray("placement") : new JsonArray()));
                default -> modifier(id, json);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static ConfiguredFeature configured(ResourceLocation id, JsonObject json) {
        ResourceLocation type = new ResourceLocation(json.get("type").getAsString());
        if (!ForgeRegistries.FEATURES.containsKey(type)) {
            throw new IllegalStateException("Configured feature " + id + ": unknown feature type " + type);
        }
        Feature<FeatureConfiguration> feature = (Feature<FeatureConfiguration>) ForgeRegistries.FEATURES.getValue(type);
        // Codecs are only named here, so only the empty configuration can be read.
        if ((Object) feature.configurationCodec() != NoneFeatureConfiguration.f_67815_) {
            throw new IllegalStateException("Configured feature " + id + ": cannot read the configuration of " + type);
        }
        return new ConfiguredFeature(feature, NoneFeatureConfiguration.INSTANCE);
    }

    private static void modifier(ResourceLocation id, JsonObject json) {
        String type = json.get("type").getAsString();
        // Forge's other biome modifier types, such as remove_features or add_spawns, are rejected
        // here. The step field of add_features is never read, so features run in the order the
        // modifiers were loaded, not by Forge's decoration step.
        if (!type.equals("forge:add_features")) {
            throw new IllegalStateException("Biome modifier " + id + ": unsupported type " + type);
        }
        List<ResourceLocation> features = new ArrayList<>();
        for (String feature : idList(json.get("features"))) {
            features.add(new ResourceLocation(feature));
        }
        MODIFIERS.add(new BiomeModifier(biomeSet(json.get("biomes")), features));
    }

    // A holder set: "#tag", one id, or a list of ids.
    private static Predicate<ResourceLocation> biomeSet(JsonElement element) {
        if (element.isJsonPrimitive() && element.getAsString().startsWith("#")) {
            ResourceLocation tag = new ResourceLocation(element.getAsString().substring(1));
            return biome -> TagData.contents(Biome.REGISTRY, tag).contains(biome);
        }
        List<ResourceLocation> ids = new ArrayList<>();
        for (String id : idList(element)) {
            ids.add(new ResourceLocation(id));
        }
        return ids::contains;
    }

    private static List<String> idList(JsonElement element) {
        List<String> ids = new ArrayList<>();
        if (element.isJsonArray()) {
            element.getAsJsonArray().forEach(e -> ids.add(e.getAsString()));
        } else {
            ids.add(element.getAsString());
        }
        return ids;
    }

    // Adds a level stem for each data dimension, with its dimension type (which must be known) and generator.
    public static void registerDimensions(MinecraftServer server) {
        DIMENSIONS.forEach((id, json) -> {
            ResourceKey<DimensionType> typeKey = ResourceKey.m_135785_(Registries.f_256787_, new ResourceLocation(json.get("type").getAsString()));
            Holder<DimensionType> type = server.m_206579_().m_175515_(Registries.f_256787_).m_246971_(typeKey);
            LevelStem stem = new LevelStem(type, generator(id, json.getAsJsonObject("generator"), type.m_203334_().minY()));
            server.m_206579_().getOrCreate(Registries.f_256862_).register(ResourceKey.m_135785_(Registries.f_256862_, id), stem);
        });
    }

    // A flat world's layers start at the bottom of the dimension.
    private static ChunkGenerator generator(ResourceLocation dimension, JsonObject json, int bottomY) {
        String type = json.get("type").getAsString();
        if (type.equals("minecraft:noise")) {
            // Any noise generator becomes the overworld generator in this stub, whatever its noise
            // settings and biome source, while Minecraft builds a generator from those settings.
            return ChunkGenerator.overworld();
        }
        if (!type.equals("minecraft:flat")) {
            throw new IllegalStateException("Dimension " + dimension + ": unsupported generator " + type);
        }
        JsonObject settings = json.getAsJsonObject("settings");
        List<Block> layers = new ArrayList<>();
        for (JsonElement layer : settings.getAsJsonArray("layers")) {
            ResourceLocation blockId = new ResourceLocation(layer.getAsJsonObject().get("block").getAsString());
            if (!ForgeRegistries.BLOCKS.containsKey(blockId)) {
                throw new IllegalStateException("Dimension " + dimension + ": unknown block " + blockId);
            }
            for (int i = 0; i < layer.getAsJsonObject().get("height").getAsInt(); i++) {
                layers.add(ForgeRegistries.BLOCKS.getValue(blockId));
            }
        }
        ResourceLocation biome = new ResourceLocation(settings.has("biome") ? settings.get("biome").getAsString() : "minecraft:plains");
        return new ChunkGenerator(type, biome, bottomY, layers);
    }

    public static boolean hasConfiguredFeature(ResourceLocation id) {
        return CONFIGURED.containsKey(id);
    }

    // What /place feature does: the configured feature placed at pos; true when it placed something.
    public static boolean placeConfigured(ResourceLocation id, ServerLevel level, BlockPos pos, RandomSource random) {
        ConfiguredFeature configured = CONFIGURED.get(id);
        return configured.feature().m_142674_(new FeaturePlaceContext<>(level, random, pos, configured.config()));
    }

    // A new chunk's decoration: each placed feature that a biome modifier adds to the level's biome, at the chunk's
    // corner as moved by its placement (heightmap: onto the surface; in_square: somewhere in the chunk).
    public static void decorate(ServerLevel level, LevelChunk chunk) {
        // One biome, the one at the chunk's corner at y 0, stands for the whole chunk. Minecraft
        // decorates with the features of every biome the chunk holds.
        ResourceLocation biome = level.m_204166_(new BlockPos(chunk.m_7697_().m_45604_(), 0, chunk.m_7697_().m_45605_())).m_203543_().orElseThrow().m_135782_();
        int index = 0;
        for (BiomeModifier modifier : MODIFIERS) {
            if (!modifier.biomes().test(biome)) {
                continue;
            }
            for (ResourceLocation placedId : modifier.features()) {
                PlacedFeature placed = PLACED.get(placedId);
                if (placed == null || !CONFIGURED.containsKey(placed.feature())) {
                    throw new IllegalStateException("Biome modifier names an unknown placed feature " + placedId);
                }
                RandomSource random = RandomSource.create(level.m_7328_() ^ chunk.m_7697_().toLong() * 31L + index++);
                BlockPos pos = new BlockPos(chunk.m_7697_().m_45604_(), 0, chunk.m_7697_().m_45605_());
                for (JsonElement modifierJson : placed.placement()) {
                    pos = place(level, pos, random, modifierJson.getAsJsonObject());
                }
                placeConfigured(placed.feature(), level, pos, random);
            }
        }
    }

    private static BlockPos place(ServerLevel level, BlockPos pos, RandomSource random, JsonObject modifier) {
        String type = modifier.get("type").getAsString();
        return switch (type) {
            case "minecraft:in_square" -> pos.m_7918_(random.m_188503_(16), 0, random.m_188503_(16));
            // The modifier's heightmap field is ignored, so every column counts its first non-air
            // block from the top. Minecraft's heightmap types, such as OCEAN_FLOOR, skip some
            // blocks.
            case "minecraft:heightmap" -> new BlockPos(pos.m_123341_(), surfaceY(level, pos.m_123341_(), pos.m_123343_()), pos.m_123343_());
            // The position is kept without Minecraft's biome filter check that the feature belongs
            // to the biome at the placed position.
            case "minecraft:biome" -> pos;
            // Count, rarity and all of Minecraft's other placement modifiers fail here.
            default -> throw new IllegalStateException("Unsupported placement modifier " + type);
        };
    }

    // The height above the highest non-air block of the column (the level's bottom when there is none).
    private static int surfaceY(ServerLevel level, int x, int z) {
        for (int y = level.m_151558_() - 1; y >= level.m_141937_(); y--) {
            if (!level.m_8055_(new BlockPos(x, y, z)).m_60795_()) {
                return y + 1;
            }
        }
        return level.m_141937_();
    }
}
