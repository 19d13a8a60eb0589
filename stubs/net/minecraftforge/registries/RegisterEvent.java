// Stand-in for Forge 1.20.1's RegisterEvent (net.minecraftforge.registries): fired by the host on each mod bus
// once per registry; register(...) adds an entry when the key is this event's registry.
package net.minecraftforge.registries;

import java.util.function.Supplier;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.eventbus.api.Event;

public class RegisterEvent extends Event {
    private final ResourceKey<? extends Registry<?>> registryKey;

    public RegisterEvent(ResourceKey<? extends Registry<?>> registryKey) {
        this.registryKey = registryKey;
    }

    public ResourceKey<? extends Registry<?>> getRegistryKey() {
        return registryKey;
    }

    @SuppressWarnings("unchecked")
    public <T> IForgeRegistry<T> getForgeRegistry() {
        return (IForgeRegistry<T>) ForgeRegistries.forKey((ResourceKey<Registry<Object>>) registryKey);
    }

    public <T> void register(ResourceKey<? extends Registry<T>> key, ResourceLocation name, Supplier<T> valueSupplier) {
        if (key == registryKey) {
            ForgeRegistries.forKey(key).register(name, valueSupplier.get());
        }
    }
}
