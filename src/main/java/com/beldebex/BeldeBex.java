/*
 * Declares the Forge mod entry class. It registers the mod's blocks, items, entity type, block
 * entity type, world-gen feature, menu types and creative tab through static DeferredRegister
 * fields, and the static helpers below build most of the RegistryObject fields in the order they
 * are declared. Each supplier runs only when Forge fires the matching registry event. That event
 * only reaches a register once the constructor has attached it to the mod event bus. The
 * constructor also subscribes the capability listener and calls KwamiBondNetwork.register().
 */
package com.beldebex;

import com.beldebex.ancient.AncientKwagatamaItem;
import com.beldebex.ancient.AncientKwamiContainerMenu;
import com.beldebex.ancient.AncientKwamiInventoryMenu;
import com.beldebex.bond.KwamiBond;
import com.beldebex.bond.KwamiBondNetwork;
import com.beldebex.effect.KwamiForceFieldEntity;
import com.beldebex.guide.KwamiGuideBookItem;
import com.beldebex.kwagatama.KwagatamaItem;
import com.beldebex.kwami.CarriedKwamiItem;
import com.beldebex.statue.KwamiStatueBlock;
import com.beldebex.statue.KwamiStatueBlockEntity;
import com.beldebex.worldgen.KwamiEssenceWellFeature;
import com.mojang.logging.LogUtils;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;
import net.minecraftforge.common.capabilities.RegisterCapabilitiesEvent;
import net.minecraftforge.common.extensions.IForgeMenuType;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

import org.slf4j.Logger;

@Mod(BeldeBex.MOD_ID)
public class BeldeBex {
    /**
     * Namespace for every id registered here, and the suffix of the tab translation key
     * "itemGroup.kwami_plus" below. Changing it renames every registered id.
     */
    public static final String MOD_ID = "kwami_plus";
    private static final boolean STATUES_ENABLED = false;
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * The DeferredRegister fields must stay above the RegistryObject fields. Java runs static
     * initializers top to bottom, and the helper methods called by later initializers read ITEMS
     * and BLOCKS; if these were declared further down, those reads would see null.
     */
    public static final DeferredRegister<Item> ITEMS = DeferredRegister.create(ForgeRegistries.ITEMS, MOD_ID);
    public static final DeferredRegister<Block> BLOCKS = DeferredRegister.create(ForgeRegistries.BLOCKS, MOD_ID);
    public static final DeferredRegister<EntityType<?>> ENTITY_TYPES =
            DeferredRegister.create(ForgeRegistries.ENTITY_TYPES, MOD_ID);
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITY_TYPES =
            DeferredRegister.create(ForgeRegistries.BLOCK_ENTITY_TYPES, MOD_ID);
    public static final DeferredRegister<Feature<?>> FEATURES =
            DeferredRegister.create(ForgeRegistries.FEATURES, MOD_ID);
    public static final DeferredRegister<MenuType<?>> MENU_TYPES =
            DeferredRegister.create(ForgeRegistries.MENU_TYPES, MOD_ID);
    public static final DeferredRegister<CreativeModeTab> CREATIVE_MODE_TABS =
            DeferredRegister.create(Registries.f_279569_, MOD_ID);

    /**
     * Well blocks are registered into BLOCKS only, with no matching BlockItem. Each one copies its
     * visualBlock argument through registerWellBlock.
     */
    public static final RegistryObject<Block> KWAMI_WELL_STONE =
            registerWellBlock("kwami_well_stone", Blocks.f_50222_);
    public static final RegistryObject<Block> KWAMI_WELL_JUNGLE =
            registerWellBlock("kwami_well_jungle", Blocks.f_50743_);
    public static final RegistryObject<Block> KWAMI_WELL_DESERT =
            registerWellBlock("kwami_well_desert", Blocks.f_50062_);
    public static final RegistryObject<Block> KWAMI_WELL_FROST =
            registerWellBlock("kwami_well_frost", Blocks.f_50354_);
    public static final RegistryObject<Block> KWAMI_WELL_SWAMP =
            registerWellBlock("kwami_well_swamp", Blocks.f_220844_);
    public static final RegistryObject<Block> KWAMI_WELL_BADLANDS =
            registerWellBlock("kwami_well_badlands", Blocks.f_50394_);
    /**
     * Each statue call also registers a BlockItem under the same name. These blocks are tied to
     * KWAMI_STATUE_BLOCK_ENTITY further down.
     */
    public static final RegistryObject<Block> TIKKI_STATUE =
            registerStatueBlock("tikki_statue", Blocks.f_50301_);
    public static final RegistryObject<Block> PLAGG_STATUE =
            registerStatueBlock("plagg_statue", Blocks.f_50730_);
    public static final RegistryObject<Block> NOOROO_STATUE =
            registerStatueBlock("nooroo_statue", Blocks.f_50297_);
    public static final RegistryObject<Block> DUUSU_STATUE =
            registerStatueBlock("duusu_statue", Blocks.f_50290_);
    public static final RegistryObject<Block> TRIXX_STATUE =
            registerStatueBlock("trixx_statue", Blocks.f_50288_);
    public static final RegistryObject<Block> POLLEN_STATUE =
            registerStatueBlock("pollen_statue", Blocks.f_50291_);
    public static final RegistryObject<Block> WAYZZ_STATUE =
            registerStatueBlock("wayzz_statue", Blocks.f_50300_);
    public static final RegistryObject<Block> LUUNA_STATUE =
            registerStatueBlock("luuna_statue", Blocks.f_50298_);
    public static final RegistryObject<Block> MEI_SHI_STATUE =
            registerStatueBlock("mei_shi_statue", Blocks.f_50377_);
    public static final RegistryObject<Block> CROAAK_STATUE =
            registerStatueBlock("croaak_statue", Blocks.f_50079_);
    public static final RegistryObject<Block> SASS_STATUE =
            registerStatueBlock("sass_statue", Blocks.f_50292_);

    /**
     * The supplier is stored, not run, so the guide item is only constructed when the item
     * registry event fires.
     */
    public static final RegistryObject<Item> KWAMI_GUIDE = ITEMS.register(
            "kwami_guide",
            () -> new KwamiGuideBookItem(new Item.Properties().m_41487_(1))
    );

    /**
     * Plain Items with default properties, built by registerSimpleItem. All thirteen registered
     * here are added to the creative tab.
     */
    public static final RegistryObject<Item> KWAMI_ESSENCE = registerSimpleItem("kwami_essence");
    public static final RegistryObject<Item> DELICIOUS_TIKKI_MACARON =
            registerSimpleItem("delicious_tikki_macaron");
    public static final RegistryObject<Item> DELICIOUS_PLAGG_CAMEMBERT =
            registerSimpleItem("delicious_plagg_camembert");
    public static final RegistryObject<Item> DELICIOUS_NOOROO_HIBISCUS =
            registerSimpleItem("delicious_nooroo_hibiscus");
    public static final RegistryObject<Item> DELICIOUS_TRIXX_BERRIES =
            registerSimpleItem("delicious_trixx_berries");
    public static final RegistryObject<Item> DELICIOUS_POLLEN_HONEYCOMB =
            registerSimpleItem("delicious_pollen_honeycomb");
    public static final RegistryObject<Item> DELICIOUS_WAYZZ_KELP =
            registerSimpleItem("delicious_wayzz_kelp");
    public static final RegistryObject<Item> DELICIOUS_DUUSU_ALMOND =
            registerSimpleItem("delicious_duusu_almond");
    public static final RegistryObject<Item> DELICIOUS_LUUNA_BANANA =
            registerSimpleItem("delicious_luuna_banana");
    public static final RegistryObject<Item> DELICIOUS_MEI_SHI_JADE =
            registerSimpleItem("delicious_mei_shi_jade");
    public static final RegistryObject<Item> DELICIOUS_CROAAK_LIME_MACARON =
            registerSimpleItem("delicious_croaak_lime_macaron");
    public static final RegistryObject<Item> DELICIOUS_SASS_FOOD =
            registerSimpleItem("delicious_sass_food");
    public static final RegistryObject<Item> DELICIOUS_WEXX_COOKIE =
            registerSimpleItem("delicious_wexx_cookie");

    /**
     * CARRIED_KWAMI is registered but is not one of the entries the tab lambda passes to output.
     */
    public static final RegistryObject<Item> CARRIED_KWAMI = ITEMS.register(
            "carried_kwami",
            () -> new CarriedKwamiItem(new Item.Properties())
    );

    /**
     * KWAGATAMA is a bare Item with no kwami id attached, unlike the per-kwami entries that
     * follow. It is also left out of the tab's list.
     */
    public static final RegistryObject<Item> KWAGATAMA = ITEMS.register(
            "kwagatama",
            () -> new Item(new Item.Properties().m_41487_(1))
    );
    /**
     * Each kwagatama pairs its own registry name with a kwamiPath. registerKwagatamaItem turns
     * that path into a ResourceLocation in a namespace other than MOD_ID. For example, "tikki"
     * becomes the path tikki in that namespace.
     */
    public static final RegistryObject<Item> TIKKI_KWAGATAMA = registerKwagatamaItem("tikki_kwagatama", "tikki");
    public static final RegistryObject<Item> PLAGG_KWAGATAMA = registerKwagatamaItem("plagg_kwagatama", "plagg");
    public static final RegistryObject<Item> NOOROO_KWAGATAMA = registerKwagatamaItem("nooroo_kwagatama", "nooroo");
    public static final RegistryObject<Item> DUUSU_KWAGATAMA = registerKwagatamaItem("duusu_kwagatama", "duusu");
    public static final RegistryObject<Item> TRIXX_KWAGATAMA = registerKwagatamaItem("trixx_kwagatama", "trixx");
    public static final RegistryObject<Item> POLLEN_KWAGATAMA = registerKwagatamaItem("pollen_kwagatama", "pollen");
    public static final RegistryObject<Item> WAYZZ_KWAGATAMA = registerKwagatamaItem("wayzz_kwagatama", "wayzz");
    public static final RegistryObject<Item> LUUNA_KWAGATAMA = registerKwagatamaItem("luuna_kwagatama", "luuna");
    public static final RegistryObject<Item> MEI_SHI_KWAGATAMA = registerKwagatamaItem("mei_shi_kwagatama", "mei_shi");
    public static final RegistryObject<Item> CROAAK_KWAGATAMA = registerKwagatamaItem("croaak_kwagatama", "croaak");
    public static final RegistryObject<Item> SASS_KWAGATAMA = registerKwagatamaItem("sass_kwagatama", "sass");
    public static final RegistryObject<Item> WEXX_KWAGATAMA = registerKwagatamaItem("wexx_kwagatama", "wexx");

    /**
     * Uses the same twelve kwamiPath values as the plain kwagatamas above, but builds
     * AncientKwagatamaItem instances through the separate helper.
     */
    public static final RegistryObject<Item> ANCIENT_TIKKI_KWAGATAMA =
            registerAncientKwagatamaItem("ancient_tikki_kwagatama", "tikki");
    public static final RegistryObject<Item> ANCIENT_PLAGG_KWAGATAMA =
            registerAncientKwagatamaItem("ancient_plagg_kwagatama", "plagg");
    public static final RegistryObject<Item> ANCIENT_NOOROO_KWAGATAMA =
            registerAncientKwagatamaItem("ancient_nooroo_kwagatama", "nooroo");
    public static final RegistryObject<Item> ANCIENT_DUUSU_KWAGATAMA =
            registerAncientKwagatamaItem("ancient_duusu_kwagatama", "duusu");
    public static final RegistryObject<Item> ANCIENT_TRIXX_KWAGATAMA =
            registerAncientKwagatamaItem("ancient_trixx_kwagatama", "trixx");
    public static final RegistryObject<Item> ANCIENT_POLLEN_KWAGATAMA =
            registerAncientKwagatamaItem("ancient_pollen_kwagatama", "pollen");
    public static final RegistryObject<Item> ANCIENT_WAYZZ_KWAGATAMA =
            registerAncientKwagatamaItem("ancient_wayzz_kwagatama", "wayzz");
    public static final RegistryObject<Item> ANCIENT_LUUNA_KWAGATAMA =
            registerAncientKwagatamaItem("ancient_luuna_kwagatama", "luuna");
    public static final RegistryObject<Item> ANCIENT_MEI_SHI_KWAGATAMA =
            registerAncientKwagatamaItem("ancient_mei_shi_kwagatama", "mei_shi");
    public static final RegistryObject<Item> ANCIENT_CROAAK_KWAGATAMA =
            registerAncientKwagatamaItem("ancient_croaak_kwagatama", "croaak");
    public static final RegistryObject<Item> ANCIENT_SASS_KWAGATAMA =
            registerAncientKwagatamaItem("ancient_sass_kwagatama", "sass");
    public static final RegistryObject<Item> ANCIENT_WEXX_KWAGATAMA =
            registerAncientKwagatamaItem("ancient_wexx_kwagatama", "wexx");

    /**
     * The name string passed to the builder is computed from MOD_ID. new
     * ResourceLocation("kwami_plus", "kwami_force_field").toString() yields
     * "kwami_plus:kwami_force_field", which matches the registry name given above.
     */
    public static final RegistryObject<EntityType<KwamiForceFieldEntity>> KWAMI_FORCE_FIELD =
            ENTITY_TYPES.register(
                    "kwami_force_field",
                    () -> EntityType.Builder.<KwamiForceFieldEntity>m_20704_(KwamiForceFieldEntity::new, MobCategory.MISC)
                            .m_20699_(0.01F, 0.01F)
                            .m_20702_(64)
                            .m_20717_(1)
                            .m_20716_()
                            .m_20712_(new ResourceLocation(MOD_ID, "kwami_force_field").toString())
            );

    /**
     * The supplier calls get() on all eleven statue RegistryObjects. This is only valid because it
     * runs during block-entity-type registration, after the blocks from BLOCKS already exist.
     * Calling these get()s in a static initializer instead would fail before registration. A
     * statue added above must also be added to this list, or it will not be tied to this block
     * entity type.
     */
    public static final RegistryObject<BlockEntityType<KwamiStatueBlockEntity>> KWAMI_STATUE_BLOCK_ENTITY =
            BLOCK_ENTITY_TYPES.register(
                    "kwami_statue",
                    () -> BlockEntityType.Builder.m_155273_(
                            KwamiStatueBlockEntity::new,
                            TIKKI_STATUE.get(),
                            PLAGG_STATUE.get(),
                            NOOROO_STATUE.get(),
                            DUUSU_STATUE.get(),
                            TRIXX_STATUE.get(),
                            POLLEN_STATUE.get(),
                            WAYZZ_STATUE.get(),
                            LUUNA_STATUE.get(),
                            MEI_SHI_STATUE.get(),
                            CROAAK_STATUE.get(),
                            SASS_STATUE.get()
                    ).m_58966_(null)
            );

    /**
     * KwamiEssenceWellFeature takes no configuration, so the type is NoneFeatureConfiguration and
     * the shared f_67815_ value is passed.
     */
    public static final RegistryObject<Feature<NoneFeatureConfiguration>>
            KWAMI_ESSENCE_WELL_FEATURE = FEATURES.register(
            "kwami_essence_well",
            () -> new KwamiEssenceWellFeature(NoneFeatureConfiguration.f_67815_)
    );

    /**
     * IForgeMenuType.create wraps a factory that is also given the extra network buffer sent when
     * the menu opens. AncientKwamiInventoryMenu therefore needs a constructor that fits that
     * three-argument factory shape.
     */
    public static final RegistryObject<MenuType<AncientKwamiInventoryMenu>>
            ANCIENT_KWAMI_INVENTORY_MENU = MENU_TYPES.register(
            "ancient_kwami_inventory",
            () -> IForgeMenuType.create(AncientKwamiInventoryMenu::new)
    );

    /**
     * Registered the same way as the inventory menu, so AncientKwamiContainerMenu has the same
     * constructor requirement.
     */
    public static final RegistryObject<MenuType<AncientKwamiContainerMenu>>
            ANCIENT_KWAMI_CONTAINER_MENU = MENU_TYPES.register(
            "ancient_kwami_container",
            () -> IForgeMenuType.create(AncientKwamiContainerMenu::new)
    );

    /**
     * withTabsBefore names the vanilla tab that comes ahead of this one. The label key is
     * "itemGroup." plus MOD_ID. Both suppliers here read KWAMI_GUIDE and the other items lazily,
     * when the tab asks for them, not when this field is initialized.
     */
    public static final RegistryObject<CreativeModeTab> KWAMI_PLUS_TAB =
            CREATIVE_MODE_TABS.register(
                    "kwami_plus",
                    () -> CreativeModeTab.builder()
                            .withTabsBefore(new ResourceKey[]{CreativeModeTabs.f_256797_})
                            .m_257941_(Component.m_237115_("itemGroup.kwami_plus"))
                            .m_257737_(() -> KWAMI_GUIDE.get().m_7968_())
                            .m_257501_((parameters, output) -> {
                                // Items are handed to output one call at a time, in exactly the
                                // sequence written here: guide, essence, the thirteen delicious
                                // foods, the twelve kwagatamas, then the twelve ancient ones.
                                // Statue block items, CARRIED_KWAMI and KWAGATAMA are not among
                                // them, so a new item must be added here by hand to be listed.
                                output.m_246326_(KWAMI_GUIDE.get());
                                output.m_246326_(KWAMI_ESSENCE.get());
                                output.m_246326_(DELICIOUS_TIKKI_MACARON.get());
                                output.m_246326_(DELICIOUS_PLAGG_CAMEMBERT.get());
                                output.m_246326_(DELICIOUS_NOOROO_HIBISCUS.get());
                                output.m_246326_(DELICIOUS_TRIXX_BERRIES.get());
                                output.m_246326_(DELICIOUS_POLLEN_HONEYCOMB.get());
                                output.m_246326_(DELICIOUS_WAYZZ_KELP.get());
                                output.m_246326_(DELICIOUS_DUUSU_ALMOND.get());
                                output.m_246326_(DELICIOUS_LUUNA_BANANA.get());
                                output.m_246326_(DELICIOUS_MEI_SHI_JADE.get());
                                output.m_246326_(DELICIOUS_CROAAK_LIME_MACARON.get());
                                output.m_246326_(DELICIOUS_SASS_FOOD.get());
                                output.m_246326_(DELICIOUS_WEXX_COOKIE.get());
                                output.m_246326_(TIKKI_KWAGATAMA.get());
                                output.m_246326_(PLAGG_KWAGATAMA.get());
                                output.m_246326_(NOOROO_KWAGATAMA.get());
                                output.m_246326_(DUUSU_KWAGATAMA.get());
                                output.m_246326_(TRIXX_KWAGATAMA.get());
                                output.m_246326_(POLLEN_KWAGATAMA.get());
                                output.m_246326_(WAYZZ_KWAGATAMA.get());
                                output.m_246326_(LUUNA_KWAGATAMA.get());
                                output.m_246326_(MEI_SHI_KWAGATAMA.get());
                                output.m_246326_(CROAAK_KWAGATAMA.get());
                                output.m_246326_(SASS_KWAGATAMA.get());
                                output.m_246326_(WEXX_KWAGATAMA.get());
                                output.m_246326_(ANCIENT_TIKKI_KWAGATAMA.get());
                                output.m_246326_(ANCIENT_PLAGG_KWAGATAMA.get());
                                output.m_246326_(ANCIENT_NOOROO_KWAGATAMA.get());
                                output.m_246326_(ANCIENT_DUUSU_KWAGATAMA.get());
                                output.m_246326_(ANCIENT_TRIXX_KWAGATAMA.get());
                                output.m_246326_(ANCIENT_POLLEN_KWAGATAMA.get());
                                output.m_246326_(ANCIENT_WAYZZ_KWAGATAMA.get());
                                output.m_246326_(ANCIENT_LUUNA_KWAGATAMA.get());
                                output.m_246326_(ANCIENT_MEI_SHI_KWAGATAMA.get());
                                output.m_246326_(ANCIENT_CROAAK_KWAGATAMA.get());
                                output.m_246326_(ANCIENT_SASS_KWAGATAMA.get());
                                output.m_246326_(ANCIENT_WEXX_KWAGATAMA.get());
                            })
                            .m_257652_()
            );

    public BeldeBex(FMLJavaModLoadingContext context) {
        IEventBus modEventBus = context.getModEventBus();
        // Subscribing on the mod bus is what lets registerCapabilities receive
        // RegisterCapabilitiesEvent.
        modEventBus.addListener(this::registerCapabilities);

        // Each DeferredRegister must be attached here, during construction, before the registry
        // events fire. Any register left out here would never have its suppliers run, and its
        // RegistryObjects would stay empty. The order of these calls does not decide the order in
        // which registries are filled; Forge fires the registry events in its own fixed order.
        BLOCKS.register(modEventBus);
        ITEMS.register(modEventBus);
        ENTITY_TYPES.register(modEventBus);
        BLOCK_ENTITY_TYPES.register(modEventBus);
        FEATURES.register(modEventBus);
        MENU_TYPES.register(modEventBus);
        CREATIVE_MODE_TABS.register(modEventBus);
        // Runs in the same constructor pass as the registrations above.
        KwamiBondNetwork.register();
        LOGGER.info("Kwami+ loaded");
    }

    /**
     * Registering KwamiBond.class declares it as a capability type so that capability instances
     * can be created for it. It adds no default implementation here.
     */
    private void registerCapabilities(RegisterCapabilitiesEvent event) {
        event.register(KwamiBond.class);
    }

    /**
     * Returns the RegistryObject at once; the Item itself is created later, inside the registry
     * event.
     */
    private static RegistryObject<Item> registerSimpleItem(String name) {
        return ITEMS.register(name, () -> new Item(new Item.Properties()));
    }

    // Unbreakable blocks that borrow the look and sound of visualBlock
    private static RegistryObject<Block> registerWellBlock(String name, Block visualBlock) {
        // The look and sound come from visualBlock's properties. The two numbers passed after that
        // are -1.0F and 3_600_000.0F.
        return BLOCKS.register(name, () -> new Block(BlockBehaviour.Properties.m_60926_(visualBlock).m_60913_(-1.0F, 3_600_000.0F)));
    }

    /**
     * Both the block and its item use the same name, in two different registries. The block's
     * RegistryObject is returned for use in the block entity builder.
     */
    private static RegistryObject<Block> registerStatueBlock(String name, Block visualBlock) {
        // Starts from the same copied properties and the same two numbers as well blocks, then
        // adds one more property call.
        RegistryObject<Block> block = BLOCKS.register(name, () -> new KwamiStatueBlock(
                BlockBehaviour.Properties.m_60926_(visualBlock).m_60913_(-1.0F, 3_600_000.0F).m_60955_()
        ));
        // The item supplier reads block.get() lazily. By the time items are registered, the block
        // is present, so the item wraps that exact block instance.
        ITEMS.register(name, () -> new BlockItem(block.get(), new Item.Properties().m_41487_(1)));
        return block;
    }

    /**
     * Builds a KwagatamaItem that carries a ResourceLocation made from a fixed namespace and
     * kwamiPath. The registry name itself comes from the name argument, under MOD_ID.
     */
    private static RegistryObject<Item> registerKwagatamaItem(String name, String kwamiPath) {
        return ITEMS.register(
                name,
                () -> new KwagatamaItem(
                        new Item.Properties().m_41487_(1),
                        new ResourceLocation("nastyas_miracle_stones_mod", kwamiPath)
                )
        );
    }

    /**
     * Identical in shape to registerKwagatamaItem but constructs AncientKwagatamaItem. Both
     * helpers use the same namespace, so each plain and ancient pair for one kwami points at the
     * same ResourceLocation.
     */
    private static RegistryObject<Item> registerAncientKwagatamaItem(String name, String kwamiPath) {
        return ITEMS.register(
                name,
                () -> new AncientKwagatamaItem(
                        new Item.Properties().m_41487_(1),
                        new ResourceLocation("nastyas_miracle_stones_mod", kwamiPath)
                )
        );
    }
}
