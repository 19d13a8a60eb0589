// Stand-in for the base mod's items: miraculouses (active and worn/camo looks), kwami foods, Miracle Box items;
// also the Curios slots its miraculouses are worn in.
package net.mcreator.nastyasmiraclestonesmod.init;

import java.util.function.Supplier;

import net.mcreator.nastyasmiraclestonesmod.NastyasMiracleStonesModMod;
import net.mcreator.nastyasmiraclestonesmod.item.MiraculousItem;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;
import top.theillusivec4.curios.api.CuriosApi;

public class NastyasMiracleStonesModModItems {
    public static final DeferredRegister<Item> REGISTRY = DeferredRegister.create(ForgeRegistries.ITEMS, NastyasMiracleStonesModMod.MODID);

    // Kwami path and the Curios slot its worn miraculous goes in, in the base mod's order.
    private static final String[][] CURIO_SLOTS = {
            {"tikki", "ladybug_miraculous"}, {"plagg", "cat_miraculous"}, {"nooroo", "butterfly_miraculous_slot"},
            {"duusu", "peacock_miraculous_slot"}, {"trixx", "fox_miraculous_slot"}, {"pollen", "bee_miraculous_slot"},
            {"wayzz", "turtle_miraculous_slot"}, {"luuna", "wolf_miraculous_slot"}, {"mei_shi", "spirit_miraculous_slot"},
            {"croaak", "toad_miraculous_slot"}, {"sass", "snake_miraculous_slot"}, {"wexx", "spider_miraculous_slot"}};

    public static final RegistryObject<Item> LADYBUG_MIRACULOUS_ACTIVE = active("ladybug_miraculous_active", "tikki");
    public static final RegistryObject<Item> CAT_MIRACULOUS_ACTIVE = active("cat_miraculous_active", "plagg");
    public static final RegistryObject<Item> ACTIVE_BUTTERFLY_MIRACULOUS = active("active_butterfly_miraculous", "nooroo");
    public static final RegistryObject<Item> ACTIVE_FOX_MIRACULOUS = active("active_fox_miraculous", "trixx");
    public static final RegistryObject<Item> ACTIVE_BEE_MIRACULOUS = active("active_bee_miraculous", "pollen");
    public static final RegistryObject<Item> ACTIVE_TURTLE_MIRACULOUS = active("active_turtle_miraculous", "wayzz");
    public static final RegistryObject<Item> ACTIVE_PEACOCK_MIRACULOUS = active("active_peacock_miraculous", "duusu");
    public static final RegistryObject<Item> WOLF_MIRACULOUS_ACTIVE = active("wolf_miraculous_active", "luuna");
    public static final RegistryObject<Item> SPIRIT_MIRACULOUS = active("spirit_miraculous", "mei_shi");
    public static final RegistryObject<Item> ACTIVE_TOAD_MIRACULOUS = active("active_toad_miraculous", "croaak");
    public static final RegistryObject<Item> ACTIVE_SNAKE_MIRACULOUS = active("active_snake_miraculous", "sass");
    public static final RegistryObject<Item> ACTIVE_SPIDER_MIRACULOUS = active("active_spider_miraculous", "wexx");

    public static final RegistryObject<Item> LADYBUG_MIRACULOUS_RED = camo("ladybug_miraculous_red", "tikki");
    public static final RegistryObject<Item> BLACK_RING = camo("black_ring", "plagg");
    public static final RegistryObject<Item> BUTTERFLY_MIRACULOUS_MARINETTE = camo("butterfly_miraculous_marinette", "nooroo");
    public static final RegistryObject<Item> FOX_MIRACULOUS_ORANGE = camo("fox_miraculous_orange", "trixx");
    public static final RegistryObject<Item> MIRACULOUS_BEE_CAMO = camo("miraculous_bee_camo", "pollen");
    public static final RegistryObject<Item> TURTLE_MIRACULOUS_CAMO = camo("turtle_miraculous_camo", "wayzz");
    public static final RegistryObject<Item> PEACOCK_MIRACULOUS_CAMO = camo("peacock_miraculous_camo", "duusu");
    public static final RegistryObject<Item> PEACOCKBROOCH = camo("peacockbrooch", "duusu");
    public static final RegistryObject<Item> WOLF_MIRACULOUS_BLUE = camo("wolf_miraculous_blue", "luuna");
    public static final RegistryObject<Item> SPIRIT_MIRACULOUS_CAMO = camo("spirit_miraculous_camo", "mei_shi");
    public static final RegistryObject<Item> TOAD_CAMO = camo("toad_camo", "croaak");
    public static final RegistryObject<Item> SNAKE_MIRACULOUS_CAMO = camo("snake_miraculous_camo", "sass");
    public static final RegistryObject<Item> SNAKE_BRACELET = camo("snake_bracelet", "sass");
    public static final RegistryObject<Item> SPIDER_MIRACULOUS_CAMO = camo("spider_miraculous_camo", "wexx");

    static {
        camos("tikki", "ladybug_miraculous_black", "ladybug_miraculous_blue", "ladybug_miraculous_cyan",
                "ladybug_miraculous_dark_red", "ladybug_miraculous_felix", "ladybug_miraculous_green",
                "ladybug_miraculous_l_blue", "ladybug_miraculous_lime", "ladybug_miraculous_multi_colored",
                "ladybug_miraculous_orange", "ladybug_miraculous_pink", "ladybug_miraculous_purple",
                "ladybug_miraculous_white", "ladybug_miraculous_yellow", "blackearrings", "white_earrings",
                "orange_earings", "red_earrings", "yellow_errings", "green_earrings", "cyan_earrings",
                "blue_earrings", "purple_earrings");
        camos("plagg", "cat_miraculous_black", "cat_miraculous_blue", "cat_miraculous_emo", "cat_miraculous_felix",
                "cat_miraculous_gray", "cat_miraculous_green", "cat_miraculous_lavander", "cat_miraculous_luka",
                "cat_miraculous_magenta", "cat_miraculous_orange", "cat_miraculous_pink", "cat_miraculous_purple",
                "cat_miraculous_red", "cat_miraculous_white", "cat_miraculous_yellow", "silver_ring", "red_ring",
                "orange_ring", "yellow_ring", "green_ring", "balance_ring", "blue_ring", "purple_ring");
        camos("nooroo", "butterfly_miraculous_alucard", "butterfly_miraculous_blue", "butterfly_miraculous_chloe",
                "butterfly_miraculous_cyan", "butterfly_miraculous_felix", "butterfly_miraculous_gabriel",
                "butterfly_miraculous_green", "butterfly_miraculous_lavander", "butterfly_miraculous_pink",
                "butterfly_miraculous_red", "butterfly_miraculous_white");
        camos("trixx", "fox_miraculous_black", "fox_miraculous_blue", "fox_miraculous_felix", "fox_miraculous_green",
                "fox_miraculous_lavander", "fox_miraculous_light_blue", "fox_miraculous_pink", "fox_miraculous_purple",
                "fox_miraculous_red", "fox_miraculous_silver", "fox_miraculous_white", "fox_miraculous_yellow");
        camos("luuna", "wolf_miraculous_black", "wolf_miraculous_red", "wolf_miraculous_white");
    }

    public static final RegistryObject<Item> RED_MACARON = plain("red_macaron");
    public static final RegistryObject<Item> ORANGE_MACARON = plain("orange_macaron");
    public static final RegistryObject<Item> YELLOW_MACARON = plain("yellow_macaron");
    public static final RegistryObject<Item> LIME_MACARON = plain("lime_macaron");
    public static final RegistryObject<Item> GREEN_MACARON = plain("green_macaron");
    public static final RegistryObject<Item> CYAN_MACARON = plain("cyan_macaron");
    public static final RegistryObject<Item> LIGHT_BLUE_MACARON = plain("light_blue_macaron");
    public static final RegistryObject<Item> BLUE_MACARON = plain("blue_macaron");
    public static final RegistryObject<Item> PURPLE_MACARON = plain("purple_macaron");
    public static final RegistryObject<Item> MAGENTA_MACARON = plain("magenta_macaron");
    public static final RegistryObject<Item> PINK_MACARON = plain("pink_macaron");
    public static final RegistryObject<Item> BROWN_MACARON = plain("brown_macaron");
    public static final RegistryObject<Item> BLACK_MACARON = plain("black_macaron");
    public static final RegistryObject<Item> GREY_MACARON = plain("grey_macaron");
    public static final RegistryObject<Item> LIGHT_GRAY_MACARON = plain("light_gray_macaron");
    public static final RegistryObject<Item> WHITE_MACARON = plain("white_macaron");
    public static final RegistryObject<Item> COSMO_MACARON = plain("cosmo_macaron");
    public static final RegistryObject<Item> PIECEOF_CAMEMBERT = plain("pieceof_camembert");
    public static final RegistryObject<Item> ALMOND = plain("almond");
    public static final RegistryObject<Item> GUMMY_WORM = plain("gummy_worm");
    public static final RegistryObject<Item> TOFU = plain("tofu");
    public static final RegistryObject<Item> HIBISCUS_FLOWER = plain("hibiscus_flower");
    public static final RegistryObject<Item> PEACOCK_FEATHER = plain("peacock_feather");

    public static final RegistryObject<Item> MIRACLE_BOX_CLASSIC = box("miracle_box_classic", NastyasMiracleStonesModModBlocks.MIRACLE_BOX_CLASSIC);
    public static final RegistryObject<Item> MIRAGE_MIRACLE_BOX = box("mirage_miracle_box", NastyasMiracleStonesModModBlocks.MIRAGE_MIRACLE_BOX);
    public static final RegistryObject<Item> SEAWING_BOX = box("seawing_box", NastyasMiracleStonesModModBlocks.SEAWING_BOX);
    public static final RegistryObject<Item> NATIVE_RUSSIAN_MIRACLE_BOX = box("native_russian_miracle_box", NastyasMiracleStonesModModBlocks.NATIVE_RUSSIAN_MIRACLE_BOX);

    private static RegistryObject<Item> active(String id, String kwami) {
        return REGISTRY.register(id, () -> new MiraculousItem(kwami, true));
    }

    private static RegistryObject<Item> camo(String id, String kwami) {
        return REGISTRY.register(id, () -> new MiraculousItem(kwami, false));
    }

    private static void camos(String kwami, String... ids) {
        for (String id : ids) {
            camo(id, kwami);
        }
    }

    private static RegistryObject<Item> plain(String id) {
        return REGISTRY.register(id, () -> new Item(new Item.Properties()));
    }

    private static RegistryObject<Item> box(String id, Supplier<? extends net.minecraft.world.level.block.Block> block) {
        return REGISTRY.register(id, () -> new BlockItem(block.get(), new Item.Properties()));
    }

    // The worn miraculous an active one turns into when its kwami is called out.
    public static Item defaultCamo(String kwami) {
        return switch (kwami) {
            case "tikki" -> LADYBUG_MIRACULOUS_RED.get();
            case "plagg" -> BLACK_RING.get();
            case "nooroo" -> BUTTERFLY_MIRACULOUS_MARINETTE.get();
            case "duusu" -> PEACOCK_MIRACULOUS_CAMO.get();
            case "trixx" -> FOX_MIRACULOUS_ORANGE.get();
            case "pollen" -> MIRACULOUS_BEE_CAMO.get();
            case "wayzz" -> TURTLE_MIRACULOUS_CAMO.get();
            case "luuna" -> WOLF_MIRACULOUS_BLUE.get();
            case "mei_shi" -> SPIRIT_MIRACULOUS_CAMO.get();
            case "croaak" -> TOAD_CAMO.get();
            case "sass" -> SNAKE_BRACELET.get();
            case "wexx" -> SPIDER_MIRACULOUS_CAMO.get();
            default -> throw new IllegalArgumentException("no kwami " + kwami);
        };
    }

    // Stands in for the base mod's Curios slot data: one slot per kwami, taking that kwami's worn miraculouses.
    public static void registerCurioSlots() {
        for (String[] entry : CURIO_SLOTS) {
            String kwami = entry[0];
            CuriosApi.registerSlotType(entry[1], 1,
                    stack -> stack.m_41720_() instanceof MiraculousItem item && !item.active() && item.kwami().equals(kwami));
        }
    }
}
