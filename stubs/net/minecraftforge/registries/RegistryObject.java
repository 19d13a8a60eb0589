// Stand-in for Forge 1.20.1's RegistryObject (net.minecraftforge.registries): the entry a DeferredRegister will
// build, under its id; get() gives it once its registry event has run.
package net.minecraftforge.registries;

import java.util.Objects;
import java.util.function.Supplier;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/**
 * Equality is identity in this stub; Forge compares RegistryObjects by id.
 */
public final class RegistryObject<T> implements Supplier<T> {
    private final ResourceLocation name;
    private final ResourceKey<? extends Registry<? super T>> registryKey;
    private T value;

    RegistryObject(ResourceLocation name, ResourceKey<? extends Registry<? super T>> registryKey) {
        this.name = name;
        this.registryKey = registryKey;
    }

    @SuppressWarnings("unchecked")
    void updateReference() {
        IForgeRegistry<Object> registry = ForgeRegistries.forKey((ResourceKey<Registry<Object>>) registryKey);
        value = registry.containsKey(name) ? (T) registry.getValue(name) : null;
    }

    @Override
    public T get() {
        return Objects.requireNonNull(value, () -> "Registry Object not present: " + name);
    }

    public ResourceLocation getId() {
        return name;
    }

    public boolean isPresent() {
        return value != null;
    }

    @Override
    public String toString() {
        return "RegistryObject[" + name + "]";
    }
}
