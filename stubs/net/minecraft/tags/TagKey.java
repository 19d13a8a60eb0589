// Stand-in for Minecraft 1.20.1's TagKey: a registry plus a tag id; membership comes from the loaded tag data.
package net.minecraft.tags;

import java.util.Objects;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class TagKey<T> {
    private final ResourceKey<? extends Registry<T>> registry;
    private final ResourceLocation location;

    private TagKey(ResourceKey<? extends Registry<T>> registry, ResourceLocation location) {
        this.registry = registry;
        this.location = location;
    }

    public static <T> TagKey<T> m_203882_(ResourceKey<? extends Registry<T>> registry, ResourceLocation location) {
        return new TagKey<>(registry, location);
    }

    public ResourceKey<? extends Registry<T>> registry() {
        return registry;
    }

    public ResourceLocation location() {
        return location;
    }

    // Whether the registry entry with this id is in the tag (owners of blocks, items, entity types ask this).
    public boolean contains(ResourceLocation id) {
        return id != null && TagData.contents(registry, location).contains(id);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TagKey<?> other && registry.equals(other.registry) && location.equals(other.location);
    }

    @Override
    public int hashCode() {
        return Objects.hash(registry, location);
    }

    @Override
    public String toString() {
        return "TagKey[" + registry.m_135782_() + " / " + location + "]";
    }
}
