/*
 * Item whose use sends the guide request through KwamiBondNetwork.openGuide on the server side and
 * hands back the held stack without shrinking it; createStack builds a fresh one-item stack of the
 * registered KWAMI_GUIDE.
 */
package com.beldebex.guide;

import com.beldebex.BeldeBex;
import com.beldebex.bond.KwamiBondNetwork;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * The kwami guide book; using it opens the guide screen on the player's client.
 */
public class KwamiGuideBookItem extends Item {
    public KwamiGuideBookItem(Properties properties) {
        super(properties);
    }

    public static ItemStack createStack() {
        return new ItemStack(BeldeBex.KWAMI_GUIDE.get());
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // openGuide is reached only when level.m_5776_() is false and the player is a
        // ServerPlayer, so a call where m_5776_() is true sends nothing.
        if (!level.m_5776_() && player instanceof ServerPlayer serverPlayer) {
            KwamiBondNetwork.openGuide(serverPlayer);
        }
        return InteractionResultHolder.m_19092_(stack, level.m_5776_());
    }
}
