package com.beldebex.bond;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import org.junit.jupiter.api.Test;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;

class KwamiBondOwnershipTest {
    private static final ResourceLocation TIKKI = new ResourceLocation("nastyas_miracle_stones_mod", "tikki");
    private static final ResourceLocation PLAGG = new ResourceLocation("nastyas_miracle_stones_mod", "plagg");

    @Test
    void ownerIsReadBackOnlyForItsKwamiTypeUntilCleared() {
        UUID ownerId = UUID.randomUUID();
        CompoundTag data = new CompoundTag();
        // The owner is written for the cosmo_tikki variant.
        KwamiBondOwnership.write(data, ownerId, "Marinette",
                new ResourceLocation("nastyas_miracle_stones_mod", "cosmo_tikki"));

        assertEquals(new KwamiBondOwnership.Owner(ownerId, "Marinette"),
                KwamiBondOwnership.read(data, TIKKI).orElseThrow());
        assertTrue(KwamiBondOwnership.read(data,
                new ResourceLocation("nastyas_miracle_stones_mod", "tikki_sad")).isPresent());
        // Plagg is outside the family, so the owner does not apply to it.
        assertFalse(KwamiBondOwnership.read(data, PLAGG).isPresent());

        KwamiBondOwnership.clear(data);
        // clear leaves the tag empty, so it removes every key that write added.
        assertTrue(data.isEmpty());
        assertFalse(KwamiBondOwnership.read(data, TIKKI).isPresent());
    }

    @Test
    void untypedTagsMatchAnyKwamiAndBlankNamesGetALabel() {
        CompoundTag legacy = new CompoundTag();
        // This tag holds only an owner id, with no kwami type and no name.
        legacy.m_128362_(KwamiBondOwnership.OWNER_ID_KEY, UUID.randomUUID());
        // With no stored name, read labels the owner "another player".
        assertEquals("another player", KwamiBondOwnership.read(legacy, PLAGG).orElseThrow().ownerName());
        // A null tag gives an empty Optional rather than an exception.
        assertFalse(KwamiBondOwnership.read(null, PLAGG).isPresent());
    }
}
