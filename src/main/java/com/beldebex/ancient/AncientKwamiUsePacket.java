/*
 * An empty request: encode writes nothing, decode makes a new record, and handle calls
 * AncientKwamiControlEvents.useAsKwami for the sender once the server's main thread picks up the
 * queued work.
 */
package com.beldebex.ancient;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client-to-server request for the controlled ancient kwami to use what it faces.
 */
public record AncientKwamiUsePacket() {
    public static void encode(AncientKwamiUsePacket packet, FriendlyByteBuf buffer) {
    }

    public static AncientKwamiUsePacket decode(FriendlyByteBuf buffer) {
        return new AncientKwamiUsePacket();
    }

    public static void handle(AncientKwamiUsePacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            // Skipped when there is no sending server player.
            if (player != null) {
                AncientKwamiControlEvents.useAsKwami(player);
            }
        });
        // Marked handled right away, whether or not the queued use has run.
        context.setPacketHandled(true);
    }
}
