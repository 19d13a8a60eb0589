// Stand-in for Forge 1.20.1's DeferredRegister (net.minecraftforge.registries): collects a mod's entries for one
// registry, then builds and registers them, in order, when that registry's RegisterEvent reaches the mod bus it
// was attached to (each RegistryObject is filled right after its own entry, so later suppliers can use it).
package net.minecraftforge.registries;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.IEventBus;

/**
 * Entries are built straight into this stub's ForgeRegistries map rather than through
 * event.register, and the event's registry key is matched by identity (!=), so an equal but
 * distinct key object is skipped, whereas Forge compares the keys with equals.
 */
public class DeferredRegister<T> {
    private final ResourceKey<? extends Registry<T>> registryKey;
    private final String modid;
    private final Map<RegistryObject<T>, Supplier<? extends T>> entries = new LinkedHashMap<>();
    private boolean attached;
    private boolean seenRegisterEvent;

    private DeferredRegister(ResourceKey<? extends Registry<T>> registryKey, String modid) {
        this.registryKey = registryKey;
        this.modid = modid;
    }

    public static <B> DeferredRegister<B> create(IForgeRegistry<B> registry, String modid) {
        return new DeferredRegister<>(registry.getRegistryKey(), modid);
    }

    public static <B> DeferredRegister<B> create(ResourceKey<? extends Registry<B>> key, String modid) {
        return new DeferredRegister<>(key, modid);
    }

    @SuppressWarnings("unchecked")
    public <I extends T> RegistryObject<I> register(String name, Supplier<? extends I> supplier) {
        if (seenRegisterEvent) {
            throw new IllegalStateException("Cannot register new entries to DeferredRegister after RegisterEvent has been fired.");
        }
        ResourceLocation id = new ResourceLocation(modid, name);
        RegistryObject<I> object = new RegistryObject<>(id, registryKey);
        for (RegistryObject<T> existing : entries.keySet()) {
            if (existing.getId().equals(id)) {
                throw new IllegalArgumentException("Duplicate registration " + name);
            }
        }
        entries.put((RegistryObject<T>) object, supplier);
        return object;
    }

    public void register(IEventBus bus) {
        if (attached) {
            throw new IllegalStateException("Cannot register DeferredRegister to more than one event bus.");
        }
        attached = true;
        bus.addListener(EventPriority.NORMAL, false, RegisterEvent.class, this::addEntries);
    }

    private void addEntries(RegisterEvent event) {
        if (event.getRegistryKey() != registryKey) {
            return;
        }
        seenRegisterEvent = true;
        IForgeRegistry<T> registry = ForgeRegistries.forKey(registryKey);
        for (Map.Entry<RegistryObject<T>, Supplier<? extends T>> entry : entries.entrySet()) {
            registry.register(entry.getKey().getId(), entry.getValue().get());
            entry.getKey().updateReference();
        }
    }

    public Collection<RegistryObject<T>> getEntries() {
        return Collections.unmodifiableCollection(new ArrayList<>(entries.keySet()));
    }

    public ResourceKey<? extends Registry<T>> getRegistryKey() {
        return registryKey;
    }
}
