// Stand-in for Minecraft 1.20.1's Biome (net.minecraft.world.level.biome): a biome value; its id is the key of the holder a level hands out.
package net.minecraft.world.level.biome;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class Biome {
    // The key of the biome registry (vanilla's Registries.BIOME), for making biome keys.
    public static final ResourceKey<Registry<Biome>> REGISTRY = ResourceKey.ofRegistry(new ResourceLocation("minecraft", "worldgen/biome"));

    public static ResourceKey<Biome> key(ResourceLocation id) {
        return ResourceKey.m_135785_(REGISTRY, id);
    }
}
