// Stand-in for Minecraft 1.20.1's RegistryAccess: the server's data registries (dimension types, level stems...).
package net.minecraft.core;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.resources.ResourceKey;

public class RegistryAccess {
    private final Map<ResourceKey<?>, MappedRegistry<?>> registries = new LinkedHashMap<>();

    @SuppressWarnings("unchecked")
    public <E> Registry<E> m_175515_(ResourceKey<? extends Registry<? extends E>> key) {
        Registry<E> registry = (Registry<E>) registries.get(key);
        if (registry == null) {
            throw new IllegalStateException("Missing registry: " + key);
        }
        return registry;
    }

    @SuppressWarnings("unchecked")
    public <E> MappedRegistry<E> getOrCreate(ResourceKey<? extends Registry<E>> key) {
        return (MappedRegistry<E>) registries.computeIfAbsent(key, k -> new MappedRegistry<>(key));
    }
}
