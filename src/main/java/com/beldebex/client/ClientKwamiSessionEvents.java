/*
 * Listens for client login, logout and tick events. clearAll resets the tick counter and empties
 * the held-item, hand-anchor, perch and bond stores along with the Ancient Kwami control state, so
 * nothing from the previous session carries over. The counter advances only on END-phase ticks
 * while a level is loaded.
 */
package com.beldebex.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Wipes all client-side Kwami object stores on disconnect or join and
 * periodically prunes held-item entries whose entity is no longer present
 * in the client level.
 */
@Mod.EventBusSubscriber(modid = "kwami_plus", value = Dist.CLIENT)
public final class ClientKwamiSessionEvents {
    /**
     * The counter counts 1 to 99 and returns early each time; on reaching 100 it resets to 0 and
     * the prune runs.
     */
    private static final int PRUNE_INTERVAL_TICKS = 100;
    private static int tickCounter;

    private ClientKwamiSessionEvents() {
    }

    @SubscribeEvent
    public static void clearOnDisconnect(ClientPlayerNetworkEvent.LoggingOut event) {
        clearAll();
    }

    @SubscribeEvent
    public static void clearOnJoin(ClientPlayerNetworkEvent.LoggingIn event) {
        clearAll();
    }

    @SubscribeEvent
    public static void pruneStaleEntries(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }

        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null) {
            return;
        }

        if (++tickCounter < PRUNE_INTERVAL_TICKS) {
            return;
        }
        tickCounter = 0;

        ClientKwamiHeldItemData.pruneMissing(id -> level.m_6815_(id) != null);
        // Hand anchors are emptied completely rather than filtered by whether their entity is
        // still present.
        KwamiHandAnchors.clear();
    }

    private static void clearAll() {
        tickCounter = 0;
        ClientKwamiHeldItemData.clear();
        KwamiHandAnchors.clear();
        ClientKwamiPerchData.clear();
        ClientKwamiBondData.clear();
        ClientAncientKwamiControl.reset();
    }
}
