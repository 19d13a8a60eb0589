/*
 * Asks the server to start haywire behaviour for one kwami type in a named mode, with the
 * one-argument constructor using the mode "default". The handler runs the work on the receiving
 * side's queue and passes the sending player to KwagatamaHaywireEvents.start; a packet with no
 * sender player is dropped.
 */
package com.beldebex.haywire;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public record StartKwamiHaywirePacket(ResourceLocation kwamiType, String mode) {
    public StartKwamiHaywirePacket(ResourceLocation kwamiType) {
        this(kwamiType, "default");
    }

    public static void encode(StartKwamiHaywirePacket packet, FriendlyByteBuf buffer) {
        buffer.m_130085_(packet.kwamiType);
        // The same bound of 16 is passed here and in decode, so change both together or decoding
        // will not match what was written.
        buffer.m_130072_(packet.mode, 16);
    }

    public static StartKwamiHaywirePacket decode(FriendlyByteBuf buffer) {
        return new StartKwamiHaywirePacket(buffer.m_130281_(), buffer.m_130136_(16));
    }

    public static void handle(StartKwamiHaywirePacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player != null) {
                KwamiHaywireEvents.start(player, packet.kwamiType, packet.mode);
            }
        });
        context.setPacketHandled(true);
    }
}
