/*
 * Carries no data: encode writes nothing and decode returns a new empty record, and handle
 * schedules AncientKwamiControlEvents.attackAsKwami for the sending player on the server's main
 * thread.
 */
package com.beldebex.ancient;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client-to-server request for the controlled ancient kwami to attack.
 */
public record AncientKwamiAttackPacket() {
    public static void encode(AncientKwamiAttackPacket packet, FriendlyByteBuf buffer) {
    }

    public static AncientKwamiAttackPacket decode(FriendlyByteBuf buffer) {
        return new AncientKwamiAttackPacket();
    }

    public static void handle(AncientKwamiAttackPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // The work runs later on the main thread; setPacketHandled below is called at once, before
        // it runs.
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player != null) {
                AncientKwamiControlEvents.attackAsKwami(player);
            }
        });
        context.setPacketHandled(true);
    }
}
