// Stand-in for Minecraft 1.20.1's BlockTags: the vanilla block tag keys the project names, with vanilla's contents.
package net.minecraft.tags;

import java.util.Map;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;

public final class BlockTags {
    /**
     * The stub declares only these eight vanilla block tag keys; Minecraft's BlockTags has many
     * more, so any other vanilla block tag cannot be referenced through this class.
     */
    public static final TagKey<Block> f_13035_ = create("leaves");
    public static final TagKey<Block> f_13036_ = create("trapdoors");
    public static final TagKey<Block> f_13038_ = create("beds");
    public static final TagKey<Block> f_13041_ = create("flowers");
    public static final TagKey<Block> f_13090_ = create("planks");
    public static final TagKey<Block> f_13103_ = create("doors");
    public static final TagKey<Block> f_13104_ = create("saplings");
    public static final TagKey<Block> f_13106_ = create("logs");

    // Vanilla 1.20.1's data/minecraft/tags/blocks/*.json for these tags (and the tags they include); files on the
    // classpath with the same id add to them (or replace them with "replace": true).
    static final Map<String, String[]> VANILLA = Map.ofEntries(
        Map.entry("logs", new String[]{"#logs_that_burn", "#crimson_stems", "#warped_stems"}),
        Map.entry("logs_that_burn", new String[]{"oak_log", "oak_wood", "stripped_oak_log", "stripped_oak_wood", "spruce_log", "spruce_wood", "stripped_spruce_log", "stripped_spruce_wood", "birch_log", "birch_wood", "stripped_birch_log", "stripped_birch_wood", "jungle_log", "jungle_wood", "stripped_jungle_log", "stripped_jungle_wood", "acacia_log", "acacia_wood", "stripped_acacia_log", "stripped_acacia_wood", "dark_oak_log", "dark_oak_wood", "stripped_dark_oak_log", "stripped_dark_oak_wood", "mangrove_log", "mangrove_wood", "stripped_mangrove_log", "stripped_mangrove_wood", "cherry_log", "cherry_wood", "stripped_cherry_log", "stripped_cherry_wood"}),
        Map.entry("crimson_stems", new String[]{"crimson_stem", "stripped_crimson_stem", "crimson_hyphae", "stripped_crimson_hyphae"}),
        Map.entry("warped_stems", new String[]{"warped_stem", "stripped_warped_stem", "warped_hyphae", "stripped_warped_hyphae"}),
        Map.entry("planks", new String[]{"oak_planks", "spruce_planks", "birch_planks", "jungle_planks", "acacia_planks", "dark_oak_planks", "crimson_planks", "warped_planks", "mangrove_planks", "bamboo_planks", "cherry_planks"}),
        Map.entry("leaves", new String[]{"jungle_leaves", "oak_leaves", "spruce_leaves", "dark_oak_leaves", "acacia_leaves", "birch_leaves", "azalea_leaves", "flowering_azalea_leaves", "mangrove_leaves", "cherry_leaves"}),
        Map.entry("doors", new String[]{"#wooden_doors", "iron_door"}),
        Map.entry("wooden_doors", new String[]{"oak_door", "spruce_door", "birch_door", "jungle_door", "acacia_door", "dark_oak_door", "crimson_door", "warped_door", "mangrove_door", "bamboo_door", "cherry_door"}),
        Map.entry("trapdoors", new String[]{"#wooden_trapdoors", "iron_trapdoor"}),
        Map.entry("wooden_trapdoors", new String[]{"acacia_trapdoor", "birch_trapdoor", "dark_oak_trapdoor", "jungle_trapdoor", "oak_trapdoor", "spruce_trapdoor", "crimson_trapdoor", "warped_trapdoor", "mangrove_trapdoor", "bamboo_trapdoor", "cherry_trapdoor"}),
        Map.entry("beds", new String[]{"red_bed", "black_bed", "blue_bed", "brown_bed", "cyan_bed", "gray_bed", "green_bed", "light_blue_bed", "light_gray_bed", "lime_bed", "magenta_bed", "orange_bed", "pink_bed", "purple_bed", "white_bed", "yellow_bed"}),
        Map.entry("flowers", new String[]{"#small_flowers", "#tall_flowers", "flowering_azalea_leaves", "flowering_azalea", "mangrove_propagule", "cherry_leaves", "pink_petals"}),
        Map.entry("small_flowers", new String[]{"dandelion", "poppy", "blue_orchid", "allium", "azure_bluet", "red_tulip", "orange_tulip", "white_tulip", "pink_tulip", "oxeye_daisy", "cornflower", "lily_of_the_valley", "wither_rose", "torchflower"}),
        Map.entry("tall_flowers", new String[]{"sunflower", "lilac", "peony", "rose_bush", "pitcher_plant"}),
        Map.entry("saplings", new String[]{"oak_sapling", "spruce_sapling", "birch_sapling", "jungle_sapling", "acacia_sapling", "dark_oak_sapling", "azalea", "flowering_azalea", "mangrove_propagule", "cherry_sapling"}));

    private BlockTags() {
    }

    private static TagKey<Block> create(String path) {
        return TagKey.m_203882_(Registries.f_256747_, new ResourceLocation("minecraft", path));
    }
}
