// Stand-in for Minecraft 1.20.1's MappedRegistry: a registry kept in insertion order.
package net.minecraft.core;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class MappedRegistry<T> implements Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<ResourceLocation, Holder.Reference<T>> entries = new LinkedHashMap<>();

    public MappedRegistry(ResourceKey<? extends Registry<T>> key) {
        this.key = key;
    }

    @Override
    public ResourceKey<? extends Registry<T>> key() {
        return key;
    }

    /**
     * A repeated key silently replaces the old holder here; vanilla's register throws.
     */
    public Holder.Reference<T> register(ResourceKey<T> entryKey, T value) {
        Holder.Reference<T> holder = new Holder.Reference<>(entryKey, value);
        entries.put(entryKey.m_135782_(), holder);
        return holder;
    }

    @Override
    public Optional<Holder.Reference<T>> m_203636_(ResourceKey<T> entryKey) {
        return Optional.ofNullable(entries.get(entryKey.m_135782_()));
    }

    @Override
    public Set<ResourceLocation> keySet() {
        return entries.keySet();
    }
}
