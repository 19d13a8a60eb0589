/*
 * Carries one kwami type id from client to server; handle queues KwamiQuizEvents.startQuiz with
 * the sender and that type on the main server thread.
 */
package com.beldebex.quiz;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client request to start the kwami test for one kwami type.
 */
public record StartKwamiQuizPacket(ResourceLocation kwamiType) {
    public static void encode(StartKwamiQuizPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130085_(packet.kwamiType());
    }

    public static StartKwamiQuizPacket decode(FriendlyByteBuf buffer) {
        // Reads the type back with the call that matches the write in encode.
        return new StartKwamiQuizPacket(buffer.m_130281_());
    }

    public static void handle(StartKwamiQuizPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            // Without a sending server player no quiz starts.
            if (player != null) {
                KwamiQuizEvents.startQuiz(player, packet.kwamiType());
            }
        });
        context.setPacketHandled(true);
    }
}
