/*
 * Checks that KwamiBondProvider returns the same KwamiBond for KWAMI_BOND every time and nothing
 * for any other capability. The bond survives a serializeNBT and deserializeNBT round trip into a
 * new provider, and invalidate empties the LazyOptional handed out earlier.
 */
package com.beldebex.bond;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.common.capabilities.CapabilityManager;
import net.minecraftforge.common.capabilities.CapabilityToken;
import net.minecraftforge.common.util.LazyOptional;

class KwamiBondProviderTest {
    @Test
    void providesOneBondThatPersistsAndGoesAwayWhenInvalidated() {
        ResourceLocation tikki = new ResourceLocation("nastyas_miracle_stones_mod", "tikki");
        KwamiBondProvider provider = new KwamiBondProvider();
        LazyOptional<KwamiBond> optional = provider.getCapability(KwamiBondProvider.KWAMI_BOND, null);
        // 70% progress is added for Tikki, with null as the second argument.
        optional.orElseThrow(AssertionError::new).addBondProgress(tikki, null, "Tikki", 70);
        assertSame(optional.orElseThrow(AssertionError::new),
                provider.getCapability(KwamiBondProvider.KWAMI_BOND, null).orElseThrow(AssertionError::new));
        // An anonymous token for String gives an unrelated capability that the provider must not
        // answer.
        assertFalse(provider.getCapability(CapabilityManager.get(new CapabilityToken<String>() {
        }), null).isPresent());

        KwamiBondProvider reloaded = new KwamiBondProvider();
        reloaded.deserializeNBT(provider.serializeNBT());
        // orElse(0) turns a missing capability into 0, so a failed round trip shows as 0 rather
        // than 70.
        assertEquals(70, reloaded.getCapability(KwamiBondProvider.KWAMI_BOND, null)
                .map(bond -> bond.getBondPercent(tikki)).orElse(0));

        provider.invalidate();
        // The LazyOptional taken before invalidate now reports empty.
        assertFalse(optional.isPresent());
    }
}
