// Stand-in for Forge 1.20.1's ForgeRegistries (net.minecraftforge.registries): the game's registries, one
// ForgeRegistry each, keyed by the vanilla registry key (minecraft:item, ...). forKey gives the registry of any
// key, made on first use (e.g. creative mode tabs, which Forge keeps in vanilla's registry).
package net.minecraftforge.registries;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.Registry;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.levelgen.feature.Feature;

/**
 * Every registry here starts empty, unlike Forge's, which hold the vanilla entries, so the default
 * ids (air, pig) resolve to no object and getValue of an unknown id gives null until something
 * registers them.
 */
public class ForgeRegistries {
    private static final Map<ResourceKey<?>, ForgeRegistry<?>> BY_KEY = new HashMap<>();

    public static final IForgeRegistry<Block> BLOCKS = make("block", "air");
    public static final IForgeRegistry<Item> ITEMS = make("item", "air");
    public static final IForgeRegistry<EntityType<?>> ENTITY_TYPES = make("entity_type", "pig");
    public static final IForgeRegistry<BlockEntityType<?>> BLOCK_ENTITY_TYPES = make("block_entity_type", null);
    public static final IForgeRegistry<Feature<?>> FEATURES = make("worldgen/feature", null);
    public static final IForgeRegistry<MenuType<?>> MENU_TYPES = make("menu", null);
    public static final IForgeRegistry<MobEffect> MOB_EFFECTS = make("mob_effect", null);
    public static final IForgeRegistry<ParticleType<?>> PARTICLE_TYPES = make("particle_type", null);
    public static final IForgeRegistry<SoundEvent> SOUND_EVENTS = make("sound_event", null);

    private static <V> IForgeRegistry<V> make(String name, String defaultPath) {
        ResourceKey<Registry<V>> key = ResourceKey.ofRegistry(new ResourceLocation("minecraft", name));
        ForgeRegistry<V> registry = new ForgeRegistry<>(key, defaultPath == null ? null : new ResourceLocation("minecraft", defaultPath));
        BY_KEY.put(key, registry);
        return registry;
    }

    @SuppressWarnings("unchecked")
    public static <V> IForgeRegistry<V> forKey(ResourceKey<? extends Registry<V>> key) {
        return (IForgeRegistry<V>) BY_KEY.computeIfAbsent(key, k -> new ForgeRegistry<>((ResourceKey<Registry<V>>) key, null));
    }
}
