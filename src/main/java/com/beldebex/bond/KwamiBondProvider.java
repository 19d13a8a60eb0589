package com.beldebex.bond;

import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.CapabilityManager;
import net.minecraftforge.common.capabilities.CapabilityToken;
import net.minecraftforge.common.capabilities.ICapabilitySerializable;
import net.minecraftforge.common.util.LazyOptional;

/**
 * Attaches a single KwamiBond to its holder and persists it through the bond's own save and load.
 */
public class KwamiBondProvider implements ICapabilitySerializable<CompoundTag> {
    public static final Capability<KwamiBond> KWAMI_BOND = CapabilityManager.get(new CapabilityToken<KwamiBond>() {
    });

    private final KwamiBond bond = new KwamiBond();
    /**
     * Every lookup gets this same optional until it is invalidated, so callers share the one bond
     * instance.
     */
    private LazyOptional<KwamiBond> optional = LazyOptional.of(() -> bond);

    @Override
    public <T> LazyOptional<T> getCapability(Capability<T> capability, Direction side) {
        if (capability == KWAMI_BOND) {
            // Asked again after invalidate(), the holder's caps were revived (PlayerEvent.Clone
            // reads the dead player's bond): a fresh optional hands on the same bond.
            if (!optional.isPresent()) {
                optional = LazyOptional.of(() -> bond);
            }
            return optional.cast();
        }
        // Any other capability is not provided here, whatever side is asked for.
        return LazyOptional.empty();
    }

    @Override
    public CompoundTag serializeNBT() {
        return bond.save();
    }

    @Override
    public void deserializeNBT(CompoundTag nbt) {
        bond.load(nbt);
    }

    /**
     * Must be called when the holder goes away, so that any optional given out earlier reports as
     * absent and stops handing out the stale bond.
     */
    public void invalidate() {
        optional.invalidate();
    }
}
