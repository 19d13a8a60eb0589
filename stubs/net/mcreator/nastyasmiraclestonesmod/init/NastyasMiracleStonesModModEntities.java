// Stand-in for the base mod's entity types: the kwamis, their sad and variant forms, Trixx's mirages and Duusu's
// emotion sentimonsters, all plain tamable living entities; which kwami opens which GUI screen.
package net.mcreator.nastyasmiraclestonesmod.init;

import java.util.Map;

import net.mcreator.nastyasmiraclestonesmod.NastyasMiracleStonesModMod;
import net.mcreator.nastyasmiraclestonesmod.entity.NastiaEntity;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public class NastyasMiracleStonesModModEntities {
    public static final DeferredRegister<EntityType<?>> REGISTRY = DeferredRegister.create(ForgeRegistries.ENTITY_TYPES, NastyasMiracleStonesModMod.MODID);

    // Entity path -> simple name of the GUI screen (client.gui) its owner opens with an empty hand.
    private static final Map<String, String> SCREENS = Map.ofEntries(
            Map.entry("tikki", "TikkyGUIScreen"), Map.entry("plagg", "PlaggGUIScreen"),
            Map.entry("nooroo", "NoorooGUIScreen"), Map.entry("duusu", "DuusuGUIScreen"),
            Map.entry("pollen", "PollenGUIScreen"), Map.entry("revealed_pollen", "RevealedPollenGUIScreen"),
            Map.entry("trixx", "TrixxGUIScreen"), Map.entry("wayzz", "WayzzMenuScreen"),
            Map.entry("mei_shi", "MeiShiGuiScreen"), Map.entry("sass", "SassGuiScreen"));

    public static final RegistryObject<EntityType<NastiaEntity>> TIKKI = kwami("tikki");
    public static final RegistryObject<EntityType<NastiaEntity>> PLAGG = kwami("plagg");
    public static final RegistryObject<EntityType<NastiaEntity>> NOOROO = kwami("nooroo");
    public static final RegistryObject<EntityType<NastiaEntity>> DUUSU = kwami("duusu");
    public static final RegistryObject<EntityType<NastiaEntity>> TRIXX = kwami("trixx");
    public static final RegistryObject<EntityType<NastiaEntity>> POLLEN = kwami("pollen");
    public static final RegistryObject<EntityType<NastiaEntity>> WAYZZ = kwami("wayzz");
    public static final RegistryObject<EntityType<NastiaEntity>> LUUNA = kwami("luuna");
    public static final RegistryObject<EntityType<NastiaEntity>> MEI_SHI = kwami("mei_shi");
    public static final RegistryObject<EntityType<NastiaEntity>> CROAAK = kwami("croaak");
    public static final RegistryObject<EntityType<NastiaEntity>> SASS = kwami("sass");
    public static final RegistryObject<EntityType<NastiaEntity>> WEXX = kwami("wexx");

    public static final RegistryObject<EntityType<NastiaEntity>> TIKKI_SAD = kwami("tikki_sad");
    public static final RegistryObject<EntityType<NastiaEntity>> PLAGG_SAD = kwami("plagg_sad");
    public static final RegistryObject<EntityType<NastiaEntity>> DUUSU_SAD = kwami("duusu_sad");
    public static final RegistryObject<EntityType<NastiaEntity>> SAD_TRIXX = kwami("sad_trixx");
    public static final RegistryObject<EntityType<NastiaEntity>> SAD_POLLEN = kwami("sad_pollen");
    public static final RegistryObject<EntityType<NastiaEntity>> WAYZZ_SAD = kwami("wayzz_sad");

    static {
        for (String path : new String[] {"nooroo_sad", "luuna_sad", "sad_mei_shi", "croaak_sad", "sass_sad", "wexx_sad",
                "cosmo_tikki", "cosmo_tikky", "aqua_tikki", "revealed_tikki", "astro_plagg", "aqua_plagg", "revealed_plagg",
                "cosmo_nooroo", "aqua_nooroo", "revealed_nooroo", "cosmo_duusu", "aqua_duusu", "revealed_duusu",
                "cosmo_pollen", "aqua_pollen", "revealed_pollen", "uni_trixx", "unitrixx", "cosmo_trixx", "aqua_trixx",
                "revealed_trixx", "gala_wayzz", "aqua_wayzz", "revealed_wayzz", "aqua_luuna", "aqua_mei_shi",
                "aqua_croaak", "aqua_sass", "aqua_wexx"}) {
            kwami(path);
        }
    }

    public static final RegistryObject<EntityType<NastiaEntity>> MIRAGE_CLONE = creature("mirage_clone", 0.6F, 1.8F);
    public static final RegistryObject<EntityType<NastiaEntity>> MIRAGE_CAT = creature("mirage_cat", 0.6F, 0.7F);
    public static final RegistryObject<EntityType<NastiaEntity>> HEROBRINE_MIRAGE = creature("herobrine_mirage", 0.6F, 1.8F);
    public static final RegistryObject<EntityType<NastiaEntity>> RAGE = creature("rage", 0.6F, 1.8F);
    public static final RegistryObject<EntityType<NastiaEntity>> ANGER = creature("anger", 0.6F, 1.8F);
    public static final RegistryObject<EntityType<NastiaEntity>> SADNESS = creature("sadness", 0.6F, 1.8F);
    public static final RegistryObject<EntityType<NastiaEntity>> HAPPINESS = creature("happiness", 0.6F, 1.8F);
    public static final RegistryObject<EntityType<NastiaEntity>> EUPHORIA = creature("euphoria", 0.6F, 1.8F);

    private static RegistryObject<EntityType<NastiaEntity>> kwami(String path) {
        return creature(path, 0.4F, 0.5F);
    }

    private static RegistryObject<EntityType<NastiaEntity>> creature(String path, float width, float height) {
        return REGISTRY.register(path, () -> EntityType.Builder.<NastiaEntity>m_20704_(NastiaEntity::new, MobCategory.CREATURE)
                .m_20699_(width, height)
                .m_20712_(new ResourceLocation(NastyasMiracleStonesModMod.MODID, path).toString()));
    }

    // Null for entity types without a GUI of their own.
    public static String screenFor(EntityType<?> type) {
        ResourceLocation id = ForgeRegistries.ENTITY_TYPES.getKey(type);
        return id == null ? null : SCREENS.get(id.m_135815_());
    }

    // Calls a kwami (by entity path) out next to its owner, tamed to that owner.
    public static NastiaEntity spawnKwami(Level level, String path, Player owner) {
        EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(new ResourceLocation(NastyasMiracleStonesModMod.MODID, path));
        if (type == null || !(type.m_20615_(level) instanceof NastiaEntity kwami)) {
            return null;
        }
        kwami.m_7678_(owner.m_20185_(), owner.m_20186_() + 1.0D, owner.m_20189_(), owner.m_146908_(), 0.0F);
        kwami.m_21828_(owner);
        level.m_7967_(kwami);
        return kwami;
    }
}
