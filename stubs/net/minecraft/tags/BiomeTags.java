// Stand-in for Minecraft 1.20.1's BiomeTags: vanilla's contents of the biome tags that the mods' data files name
// (vanilla's data pack is not on the classpath).
package net.minecraft.tags;

import java.util.Map;

public final class BiomeTags {
    // Vanilla 1.20.1's data/minecraft/tags/worldgen/biome/*.json for these tags.
    static final Map<String, String[]> VANILLA = Map.of(
        "is_overworld", new String[]{"mushroom_fields", "deep_frozen_ocean", "frozen_ocean", "deep_cold_ocean", "cold_ocean",
            "deep_ocean", "ocean", "deep_lukewarm_ocean", "lukewarm_ocean", "warm_ocean", "stony_shore", "swamp",
            "mangrove_swamp", "snowy_slopes", "snowy_plains", "snowy_beach", "windswept_gravelly_hills", "grove",
            "windswept_hills", "snowy_taiga", "windswept_forest", "taiga", "plains", "meadow", "beach", "forest",
            "old_growth_spruce_taiga", "flower_forest", "birch_forest", "dark_forest", "savanna_plateau", "savanna",
            "jungle", "badlands", "sunflower_plains", "ice_spikes", "eroded_badlands", "wooded_badlands",
            "old_growth_birch_forest", "old_growth_pine_taiga", "frozen_river", "river", "frozen_peaks", "jagged_peaks",
            "stony_peaks", "sparse_jungle", "bamboo_jungle", "desert", "windswept_savanna", "cherry_grove", "lush_caves",
            "dripstone_caves", "deep_dark"});

    private BiomeTags() {
    }
}
