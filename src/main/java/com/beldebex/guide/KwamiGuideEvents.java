/*
 * On each player login, gives a guide book at most once per player, tracked by a flag in the
 * player's persistent data. The flag is set even when no book is handed out because one was
 * already in the inventory.
 */
package com.beldebex.guide;

import com.beldebex.BeldeBex;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "kwami_plus")
public final class KwamiGuideEvents {
    private static final String RECEIVED_GUIDE_KEY = "BeldeBexReceivedGuideBook";

    private KwamiGuideEvents() {
    }

    @SubscribeEvent
    public static void giveGuideOnLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }

        CompoundTag data = player.getPersistentData();
        if (data.m_128471_(RECEIVED_GUIDE_KEY)) {
            return;
        }

        // If the first call on the inventory returns false, the same stack is passed to m_36176_
        // instead.
        if (!hasGuide(player)) {
            ItemStack guide = KwamiGuideBookItem.createStack();
            if (!player.m_150109_().m_36054_(guide)) {
                player.m_36176_(guide, false);
            }
            player.f_36096_.m_38946_();
        }

        // The flag is set after either branch, so a player who later loses the book is not given
        // another one.
        data.m_128379_(RECEIVED_GUIDE_KEY, true);
    }

    /**
     * Checks every slot index from 0 up to m_6643_() and stops at the first stack matching the
     * KWAMI_GUIDE item.
     */
    private static boolean hasGuide(ServerPlayer player) {
        for (int slot = 0; slot < player.m_150109_().m_6643_(); slot++) {
            if (player.m_150109_().m_8020_(slot).m_150930_(BeldeBex.KWAMI_GUIDE.get())) {
                return true;
            }
        }
        return false;
    }
}
