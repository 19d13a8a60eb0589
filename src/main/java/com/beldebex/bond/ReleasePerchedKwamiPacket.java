/*
 * Empty request: handle queues KwamiBondEvents.releaseLookedPerchedKwami for the sending player,
 * so which kwami is released is worked out on the server from that player, not sent by the client.
 */
package com.beldebex.bond;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client-to-server request to release the perched kwami the sender is looking at.
 */
public record ReleasePerchedKwamiPacket() {
    public static void encode(ReleasePerchedKwamiPacket packet, FriendlyByteBuf buffer) {
    }

    public static ReleasePerchedKwamiPacket decode(FriendlyByteBuf buffer) {
        return new ReleasePerchedKwamiPacket();
    }

    public static void handle(ReleasePerchedKwamiPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            // No sending player, no release.
            if (player != null) {
                KwamiBondEvents.releaseLookedPerchedKwami(player);
            }
        });
        // Marked handled before the queued release runs.
        context.setPacketHandled(true);
    }
}
