/*
 * Client-side mirror of the player's Kwami bonds. A single static KwamiBond is filled from a
 * CompoundTag by load and emptied by clear, and every getter reads from it by Kwami type.
 */
package com.beldebex.client;

import com.beldebex.bond.KwamiBond;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;

public final class ClientKwamiBondData {
    private static final KwamiBond BOND = new KwamiBond();

    private ClientKwamiBondData() {
    }

    public static void load(CompoundTag tag) {
        BOND.load(tag);
    }

    public static void clear() {
        BOND.clear();
    }

    public static int getBondPercent(ResourceLocation kwamiType) {
        return BOND.getBondPercent(kwamiType);
    }

    /**
     * The label is derived from the same percent that getBondPercent returns.
     */
    public static String getRelationshipLabel(ResourceLocation kwamiType) {
        return KwamiBond.getRelationshipLabel(getBondPercent(kwamiType));
    }

    public static String getBondName(ResourceLocation kwamiType) {
        return BOND.getBondName(kwamiType);
    }

    public static boolean getNoClipEnabled(ResourceLocation kwamiType) {
        // With no bond entry for the type, no-clip defaults to on, while follow below defaults to
        // off.
        return BOND.getBond(kwamiType).map(entry -> entry.noClipEnabled()).orElse(true);
    }

    public static boolean getFollowEnabled(ResourceLocation kwamiType) {
        return BOND.getBond(kwamiType).map(entry -> entry.followEnabled()).orElse(false);
    }

    public static boolean isBoxEmergenceEnabled(ResourceLocation kwamiType) {
        return BOND.isBoxEmergenceEnabled(kwamiType);
    }
}
