/*
 * Tests BeldeBexTags.isSupportedKwami against ids in one namespace. It expects several ids there
 * to pass, and expects a reordered id, an unlisted path, another namespace and null to fail.
 */
package com.beldebex.registry;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import net.minecraft.resources.ResourceLocation;

class BeldeBexTagsTest {
    /**
     * Wraps a namespaced id string in a ResourceLocation so each assertion reads as one literal.
     */
    private static boolean supported(String id) {
        return BeldeBexTags.isSupportedKwami(new ResourceLocation(id));
    }

    @Test
    void supportedKwamisAreNastiaKwamisInAnyOfTheirForms() {
        assertTrue(supported("nastyas_miracle_stones_mod:wexx"));
        assertTrue(supported("nastyas_miracle_stones_mod:revealed_cosmo_tikki"));
        assertTrue(supported("nastyas_miracle_stones_mod:revealed_tikky"));
        assertTrue(supported("nastyas_miracle_stones_mod:uni_unitrixx"));
        assertTrue(supported("nastyas_miracle_stones_mod:sad_plagg_sad"));
        assertTrue(supported("nastyas_miracle_stones_mod:gala_wayzz"));
        // It has the same words as the accepted revealed_cosmo_tikki in another order, so the
        // check must depend on exact word order, not only on the words it contains.
        assertFalse(supported("nastyas_miracle_stones_mod:cosmo_revealed_tikki"));
        assertFalse(supported("nastyas_miracle_stones_mod:mirage_clone"));
        assertFalse(supported("other_mod:tikki"));
        // For null the check must give false rather than throw, or this assertion fails.
        assertFalse(BeldeBexTags.isSupportedKwami((ResourceLocation) null));
    }
}
