// Stand-in for Minecraft 1.20.1's Registry: values by key, as holders.
package net.minecraft.core;

import java.util.Optional;
import java.util.Set;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public interface Registry<T> {
    ResourceKey<? extends Registry<T>> key();

    Optional<Holder.Reference<T>> m_203636_(ResourceKey<T> key);

    default Holder.Reference<T> m_246971_(ResourceKey<T> key) {
        return m_203636_(key).orElseThrow(() -> new IllegalStateException("Missing key in " + key() + ": " + key));
    }

    Set<ResourceLocation> keySet();
}
