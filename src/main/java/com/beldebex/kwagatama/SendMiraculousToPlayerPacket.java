/*
 * Carries a kwami type and a target player name from a client to the server, which passes them
 * with the sending player to MiracleBoxKwamiEvents.sendMiraculousToPlayer.
 */
package com.beldebex.kwagatama;

import com.beldebex.box.MiracleBoxKwamiEvents;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public record SendMiraculousToPlayerPacket(ResourceLocation kwamiType, String playerName) {
    public static void encode(SendMiraculousToPlayerPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130085_(packet.kwamiType());
        buffer.m_130070_(packet.playerName());
    }

    public static SendMiraculousToPlayerPacket decode(FriendlyByteBuf buffer) {
        // The fields are read in the same order encode writes them, and the name is read with a
        // bound of 64.
        return new SendMiraculousToPlayerPacket(buffer.m_130281_(), buffer.m_130136_(64));
    }

    public static void handle(SendMiraculousToPlayerPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            // A packet with no sender player does nothing.
            if (player != null) {
                MiracleBoxKwamiEvents.sendMiraculousToPlayer(player, packet.kwamiType(), packet.playerName());
            }
        });
        context.setPacketHandled(true);
    }
}
