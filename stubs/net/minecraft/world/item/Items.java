// Stand-in for Minecraft 1.20.1's Items (net.minecraft.world.item): the vanilla items the project names, registered
// under their vanilla ids (plain items here, also for the block items among them).
package net.minecraft.world.item;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;

public class Items {
    public static final Item f_41852_ = register("air", 64);
    public static final Item f_42410_ = register("apple", 64);
    public static final Item f_42406_ = register("bread", 64);
    public static final Item f_42572_ = register("cookie", 64);
    public static final Item f_42502_ = register("cake", 1);
    public static final Item f_42415_ = register("diamond", 64);
    public static final Item f_42616_ = register("emerald", 64);
    public static final Item f_42436_ = register("golden_apple", 64);
    public static final Item f_42517_ = register("book", 64);
    public static final Item f_42778_ = register("lantern", 64);
    public static final Item f_42618_ = register("flower_pot", 64);
    public static final Item f_42570_ = register("red_bed", 1);
    public static final Item f_42487_ = register("painting", 64);
    public static final Item f_42780_ = register("sweet_berries", 64);
    public static final Item f_42787_ = register("honey_bottle", 16);
    public static final Item f_41910_ = register("kelp", 64);
    public static final Item f_42579_ = register("beef", 64);
    public static final Item f_42546_ = register("glistering_melon_slice", 64);
    public static final Item f_42518_ = register("slime_ball", 64);

    private static Item register(String path, int maxStackSize) {
        // Vanilla gives the foods here (apple, bread, beef and others) food properties and the
        // golden apple a rarity; here each item has only its stack size.
        Item item = new Item(new Item.Properties().m_41487_(maxStackSize));
        ForgeRegistries.ITEMS.register(new ResourceLocation("minecraft", path), item);
        return item;
    }
}
