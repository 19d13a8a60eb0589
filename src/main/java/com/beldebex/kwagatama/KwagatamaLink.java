/*
 * Keeps the link between a kwagatama stack and a player's kwami bond in the stack's tag. stamp
 * writes ownership through KwamiBondOwnership plus a kwami id, name and generation, and an int
 * under GENERATION_KEY alone marks a stack as stamped. isCurrent compares that generation with the
 * bond's, so once the bond's generation moves on, older stamped stacks are stale.
 */
package com.beldebex.kwagatama;

import com.beldebex.bond.KwamiBond;
import com.beldebex.bond.KwamiBondOwnership;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

public final class KwagatamaLink {
    /**
     * These keys are shared by the writer and every reader here; renaming one leaves data already
     * on stacks unread.
     */
    private static final String KWAMI_ID_KEY = "BeldeBexKwagatamaKwami";
    private static final String GENERATION_KEY = "BeldeBexKwagatamaGeneration";
    private static final String KWAMI_NAME_KEY = "BeldeBexKwagatamaKwamiName";

    private KwagatamaLink() {
    }

    public static void stamp(
            ItemStack stack,
            ServerPlayer owner,
            ResourceLocation kwamiType,
            UUID kwamiId,
            String kwamiName,
            int generation) {
        CompoundTag tag = stack.m_41784_();
        KwamiBondOwnership.write(tag, owner.m_20148_(), owner.m_36316_().getName(), kwamiType);
        // A null id removes any earlier id, so restamping never keeps a stale one.
        if (kwamiId != null) tag.m_128362_(KWAMI_ID_KEY, kwamiId);
        else tag.m_128473_(KWAMI_ID_KEY);
        // A null name is stored as an empty string, which kwamiName reads back as Optional.empty()
        // because blank names count as absent.
        tag.m_128359_(KWAMI_NAME_KEY, kwamiName == null ? "" : kwamiName);
        tag.m_128405_(GENERATION_KEY, generation);
    }

    public static Optional<String> kwamiName(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        return tag == null || tag.m_128461_(KWAMI_NAME_KEY).isBlank()
                ? Optional.empty()
                : Optional.of(tag.m_128461_(KWAMI_NAME_KEY));
    }

    public static boolean isStamped(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        // 3 is the NBT int tag id
        return tag != null && tag.m_128425_(GENERATION_KEY, 3);
    }

    public static Optional<KwamiBondOwnership.Owner> owner(ItemStack stack, ResourceLocation kwamiType) {
        return KwamiBondOwnership.read(stack.m_41783_(), kwamiType);
    }

    public static int generation(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        // Unstamped stacks report 0, but isCurrent checks isStamped first, so that 0 never counts
        // as a match.
        return tag == null ? 0 : tag.m_128451_(GENERATION_KEY);
    }

    public static boolean belongsTo(ItemStack stack, ServerPlayer player, ResourceLocation kwamiType) {
        return owner(stack, kwamiType)
                .map(owner -> owner.ownerId().equals(player.m_20148_()))
                .orElse(!isStamped(stack));
    }

    public static boolean isCurrent(ItemStack stack, KwamiBond ownerBond, ResourceLocation kwamiType) {
        // For example, a stack stamped with generation 2 is stale once the bond reports 3 for that
        // type.
        return isStamped(stack) && generation(stack) == ownerBond.kwagatamaGeneration(kwamiType);
    }

    public static boolean bindIfUnstamped(ItemStack stack, ServerPlayer player, KwamiBond bond,
            ResourceLocation kwamiType) {
        if (isStamped(stack)) return false;
        UUID kwamiId = bond.getBond(kwamiType).map(KwamiBond.Entry::entityId).orElse(null);
        // The generation comes from bond.issueKwagatama, called only on this stamping path; the
        // kwami id is null when the bond has no entry for the type.
        stamp(stack, player, kwamiType, kwamiId, bond.getBondName(kwamiType), bond.issueKwagatama(kwamiType));
        return true;
    }

    public static void crumble(ItemStack stack) {
        // Only passes zero to m_41764_; the tag is left as it is.
        stack.m_41764_(0);
    }
}
