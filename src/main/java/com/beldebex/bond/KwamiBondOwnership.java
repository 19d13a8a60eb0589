/*
 * Reads, writes and clears three NBT keys that record which player owns a bond, and for which
 * kwami type. read() returns an owner only when the owner ID key exists and any stored type
 * matches the expected type, with both run through KwamiBond.normalizeKwamiType. write() stores
 * the type in that normalized form, so later comparisons line up.
 */
package com.beldebex.bond;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;

public final class KwamiBondOwnership {
    public static final String OWNER_ID_KEY = "BeldeBexBondOwner";
    public static final String OWNER_NAME_KEY = "BeldeBexBondOwnerName";
    public static final String KWAMI_TYPE_KEY = "BeldeBexBondKwamiType";

    private KwamiBondOwnership() {
    }

    public static Optional<Owner> read(CompoundTag data, ResourceLocation expectedKwamiType) {
        if (data == null || !data.m_128403_(OWNER_ID_KEY)) {
            return Optional.empty();
        }

        ResourceLocation normalizedExpected = KwamiBond.normalizeKwamiType(expectedKwamiType);
        // 8 is the NBT string tag id
        if (data.m_128425_(KWAMI_TYPE_KEY, 8)) {
            ResourceLocation storedKwamiType = ResourceLocation.m_135820_(data.m_128461_(KWAMI_TYPE_KEY));
            // If there is no type key, or m_135820_ returns null for the stored string, the type
            // check is skipped and the owner is still returned.
            if (storedKwamiType != null && !KwamiBond.normalizeKwamiType(storedKwamiType).equals(normalizedExpected)) {
                return Optional.empty();
            }
        }

        String ownerName = data.m_128461_(OWNER_NAME_KEY);
        // A blank stored name is replaced with "another player", so the returned Owner always has
        // a non-blank name.
        if (ownerName.isBlank()) {
            ownerName = "another player";
        }

        return Optional.of(new Owner(data.m_128342_(OWNER_ID_KEY), ownerName));
    }

    public static void write(CompoundTag data, UUID ownerId, String ownerName, ResourceLocation kwamiType) {
        data.m_128362_(OWNER_ID_KEY, ownerId);
        data.m_128359_(OWNER_NAME_KEY, ownerName);
        data.m_128359_(KWAMI_TYPE_KEY, KwamiBond.normalizeKwamiType(kwamiType).toString());
    }

    public static void clear(CompoundTag data) {
        data.m_128473_(OWNER_ID_KEY);
        data.m_128473_(OWNER_NAME_KEY);
        data.m_128473_(KWAMI_TYPE_KEY);
    }

    public record Owner(UUID ownerId, String ownerName) {
    }
}
