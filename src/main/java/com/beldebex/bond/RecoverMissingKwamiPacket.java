/*
 * Payload-free request whose handle queues MiracleBoxKwamiEvents.recoverHeldMiraculousAsActive for
 * the sender on the server's main thread; which miraculous and kwami are used is decided there
 * from the player alone.
 */
package com.beldebex.bond;

import com.beldebex.box.MiracleBoxKwamiEvents;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client-to-server request to recover the kwami of the miraculous the sender holds.
 */
public record RecoverMissingKwamiPacket() {
    public static void encode(RecoverMissingKwamiPacket packet, FriendlyByteBuf buffer) {
    }

    public static RecoverMissingKwamiPacket decode(FriendlyByteBuf buffer) {
        return new RecoverMissingKwamiPacket();
    }

    public static void handle(RecoverMissingKwamiPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // Queued so that recovery runs on the main server thread, not the network thread.
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            // A null sender skips recovery.
            if (player != null) {
                MiracleBoxKwamiEvents.recoverHeldMiraculousAsActive(player);
            }
        });
        context.setPacketHandled(true);
    }
}
