/*
 * Empty request that queues KwamiBondEvents.toggleNearestKwamiFreeze for the sender on the main
 * server thread; which kwami is nearest, and whether it freezes or frees, is decided there.
 */
package com.beldebex.bond;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client-to-server request to freeze or free the sender's nearest kwami.
 */
public record ToggleKwamiFreezePacket() {
    public static void encode(ToggleKwamiFreezePacket packet, FriendlyByteBuf buffer) {
    }

    public static ToggleKwamiFreezePacket decode(FriendlyByteBuf buffer) {
        return new ToggleKwamiFreezePacket();
    }

    public static void handle(ToggleKwamiFreezePacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            // A null sender toggles nothing.
            if (player != null) {
                KwamiBondEvents.toggleNearestKwamiFreeze(player);
            }
        });
        // Handled immediately, before the queued toggle runs.
        context.setPacketHandled(true);
    }
}
