/*
 * Empty client notice; handle hands the sending player to
 * MiracleBoxKwamiEvents.warnIfHungryForTransform on the main server thread, and any warning comes
 * from that method, not from this packet.
 */
package com.beldebex.bond;

import com.beldebex.box.MiracleBoxKwamiEvents;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client-to-server notice that the transformation key was pressed, so a hungry kwami can be reported.
 */
public record CheckHungryTransformPacket() {
    public static void encode(CheckHungryTransformPacket packet, FriendlyByteBuf buffer) {
    }

    public static CheckHungryTransformPacket decode(FriendlyByteBuf buffer) {
        return new CheckHungryTransformPacket();
    }

    public static void handle(CheckHungryTransformPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            // Without a sending server player no check runs.
            if (player != null) {
                MiracleBoxKwamiEvents.warnIfHungryForTransform(player);
            }
        });
        // Handled at once; the check itself waits for the queue.
        context.setPacketHandled(true);
    }
}
