// Stand-in for Forge 1.20.1's IForgeRegistry (net.minecraftforge.registries): a registry of game objects, id <->
// object both ways. ForgeRegistry is the one implementation.
package net.minecraftforge.registries;

import java.util.Collection;
import java.util.Set;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public interface IForgeRegistry<V> extends Iterable<V> {
    ResourceKey<Registry<V>> getRegistryKey();

    ResourceLocation getRegistryName();

    void register(ResourceLocation key, V value);

    boolean containsKey(ResourceLocation key);

    boolean containsValue(V value);

    boolean isEmpty();

    V getValue(ResourceLocation key);

    ResourceLocation getKey(V value);

    ResourceLocation getDefaultKey();

    Set<ResourceLocation> getKeys();

    Collection<V> getValues();
}
