// Stand-in for Forge 1.20.1's CapabilityProvider (net.minecraftforge.common.capabilities): the base of objects
// that carry capabilities (Entity). gatherCapabilities() posts AttachCapabilitiesEvent<B> and keeps what was
// attached; lookups ask the attached providers in order; invalidateCaps() runs the event's invalidation
// listeners, reviveCaps() only makes lookups possible again (as in Forge).
package net.minecraftforge.common.capabilities;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.util.INBTSerializable;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.event.AttachCapabilitiesEvent;

public abstract class CapabilityProvider<B> implements ICapabilityProvider {
    private final Class<B> baseClass;
    private final Map<ResourceLocation, ICapabilityProvider> providers = new LinkedHashMap<>();
    private final List<Runnable> invalidationListeners = new ArrayList<>();
    private boolean valid = true;

    protected CapabilityProvider(Class<B> baseClass) {
        this.baseClass = baseClass;
    }

    @SuppressWarnings("unchecked")
    protected final void gatherCapabilities() {
        AttachCapabilitiesEvent<B> event = new AttachCapabilitiesEvent<>(baseClass, (B) this);
        MinecraftForge.EVENT_BUS.post(event);
        providers.putAll(event.getCapabilities());
        invalidationListeners.addAll(event.getListeners());
    }

    @Override
    public <T> LazyOptional<T> getCapability(Capability<T> cap, Direction side) {
        if (!valid) {
            return LazyOptional.empty();
        }
        for (ICapabilityProvider provider : providers.values()) {
            LazyOptional<T> found = provider.getCapability(cap, side);
            if (found.isPresent()) {
                return found;
            }
        }
        return LazyOptional.empty();
    }

    public void invalidateCaps() {
        valid = false;
        invalidationListeners.forEach(Runnable::run);
    }

    public void reviveCaps() {
        valid = true;
    }

    // Forge's names: the data of the serializable providers, by their key, saved as the holder's "ForgeCaps".
    @SuppressWarnings("unchecked")
    protected final CompoundTag serializeCaps() {
        CompoundTag tag = new CompoundTag();
        providers.forEach((key, provider) -> {
            if (provider instanceof INBTSerializable<?> serializable) {
                tag.m_128365_(key.toString(), ((INBTSerializable<Tag>) serializable).serializeNBT());
            }
        });
        return tag;
    }

    @SuppressWarnings("unchecked")
    protected final void deserializeCaps(CompoundTag tag) {
        providers.forEach((key, provider) -> {
            if (provider instanceof INBTSerializable<?> serializable && tag.m_128441_(key.toString())) {
                ((INBTSerializable<Tag>) serializable).deserializeNBT(tag.m_128423_(key.toString()));
            }
        });
    }
}
