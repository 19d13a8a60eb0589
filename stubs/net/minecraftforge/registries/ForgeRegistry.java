// Stand-in for Forge 1.20.1's ForgeRegistry (net.minecraftforge.registries): ids and objects both ways, in order
// of registration. As in Forge, a registry with a default key (items and blocks: air, entity types: pig) answers
// getValue of an unknown id and getKey of an unknown object with its default.
package net.minecraftforge.registries;

import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/**
 * Registration is accepted at any time and no integer ids are kept, where Forge locks its
 * registries once loading ends; getValue of an unknown id looks up the default key in byName,
 * which gives null while that default was never registered here.
 */
public class ForgeRegistry<V> implements IForgeRegistry<V> {
    private final ResourceKey<Registry<V>> key;
    private final ResourceLocation defaultKey;
    private final Map<ResourceLocation, V> byName = new LinkedHashMap<>();
    private final Map<V, ResourceLocation> byValue = new IdentityHashMap<>();

    ForgeRegistry(ResourceKey<Registry<V>> key, ResourceLocation defaultKey) {
        this.key = key;
        this.defaultKey = defaultKey;
    }

    @Override
    public ResourceKey<Registry<V>> getRegistryKey() {
        return key;
    }

    @Override
    public ResourceLocation getRegistryName() {
        return key.m_135782_();
    }

    @Override
    public void register(ResourceLocation name, V value) {
        if (value == null) {
            throw new IllegalArgumentException("Can't register a null object for " + name + " in " + getRegistryName());
        }
        V old = byName.get(name);
        if (old == value) {
            return;
        }
        if (old != null) {
            throw new IllegalArgumentException("Duplicate registration of " + name + " in " + getRegistryName() + ": " + old + " and " + value);
        }
        ResourceLocation oldName = byValue.get(value);
        if (oldName != null) {
            throw new IllegalArgumentException("The object " + value + " has been registered twice, as " + oldName + " and " + name);
        }
        byName.put(name, value);
        byValue.put(value, name);
    }

    @Override
    public boolean containsKey(ResourceLocation name) {
        return byName.containsKey(name);
    }

    @Override
    public boolean containsValue(V value) {
        return byValue.containsKey(value);
    }

    @Override
    public boolean isEmpty() {
        return byName.isEmpty();
    }

    @Override
    public V getValue(ResourceLocation name) {
        V value = byName.get(name);
        return value != null || defaultKey == null ? value : byName.get(defaultKey);
    }

    @Override
    public ResourceLocation getKey(V value) {
        ResourceLocation name = byValue.get(value);
        return name != null ? name : defaultKey;
    }

    @Override
    public ResourceLocation getDefaultKey() {
        return defaultKey;
    }

    @Override
    public Set<ResourceLocation> getKeys() {
        return Collections.unmodifiableSet(byName.keySet());
    }

    @Override
    public Collection<V> getValues() {
        return Collections.unmodifiableCollection(byName.values());
    }

    @Override
    public Iterator<V> iterator() {
        return getValues().iterator();
    }

    @Override
    public String toString() {
        return "Registry[" + getRegistryName() + "]";
    }
}
