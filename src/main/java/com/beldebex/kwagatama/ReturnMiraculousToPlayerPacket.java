/*
 * Same wire form as ReturnMiraculousPacket, one kwami type id written and read with the same pair
 * of calls, but handle routes it to MiracleBoxKwamiEvents.deliverMiraculousToPlayer on the main
 * server thread.
 */
package com.beldebex.kwagatama;

import com.beldebex.box.MiracleBoxKwamiEvents;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client request to bring the sender's miraculous of a given type back to the sender.
 */
public record ReturnMiraculousToPlayerPacket(ResourceLocation kwamiType) {
    public static void encode(ReturnMiraculousToPlayerPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130085_(packet.kwamiType());
    }

    public static ReturnMiraculousToPlayerPacket decode(FriendlyByteBuf buffer) {
        return new ReturnMiraculousToPlayerPacket(buffer.m_130281_());
    }

    public static void handle(ReturnMiraculousToPlayerPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            // Null sender: no delivery.
            ServerPlayer player = context.getSender();
            if (player != null) {
                // The sending player is given as both the first and the third argument of
                // deliverMiraculousToPlayer.
                MiracleBoxKwamiEvents.deliverMiraculousToPlayer(player, packet.kwamiType(), player);
            }
        });
        // Handled before the queued delivery runs.
        context.setPacketHandled(true);
    }
}
