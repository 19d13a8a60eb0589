/*
 * Empty stop request: handle queues AncientKwamiControlEvents.stopControl for the sending player
 * on the main server thread; in the control tests the server then answers with
 * SyncAncientKwamiControlPacket carrying -1.
 */
package com.beldebex.ancient;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client-to-server request to stop controlling the ancient kwami.
 */
public record StopAncientKwamiControlPacket() {
    public static void encode(StopAncientKwamiControlPacket packet, FriendlyByteBuf buffer) {
    }

    public static StopAncientKwamiControlPacket decode(FriendlyByteBuf buffer) {
        return new StopAncientKwamiControlPacket();
    }

    public static void handle(StopAncientKwamiControlPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            // A null sender ends nothing.
            if (player != null) {
                AncientKwamiControlEvents.stopControl(player);
            }
        });
        // Set handled before the queued stop runs.
        context.setPacketHandled(true);
    }
}
