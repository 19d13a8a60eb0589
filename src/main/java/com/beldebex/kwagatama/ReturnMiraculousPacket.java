/*
 * Carries one ResourceLocation naming a kwami type; handle passes the sender and that type to
 * MiracleBoxKwamiEvents.returnMiraculousFromKwagatama on the main server thread, where the actual
 * return is done.
 */
package com.beldebex.kwagatama;

import com.beldebex.box.MiracleBoxKwamiEvents;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client request to send the sender's miraculous of a given type back to its Miracle Box.
 */
public record ReturnMiraculousPacket(ResourceLocation kwamiType) {
    public static void encode(ReturnMiraculousPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130085_(packet.kwamiType());
    }

    public static ReturnMiraculousPacket decode(FriendlyByteBuf buffer) {
        // decode must read the type with the counterpart of the write in encode, or the id comes
        // back wrong.
        return new ReturnMiraculousPacket(buffer.m_130281_());
    }

    public static void handle(ReturnMiraculousPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            // A null sender returns nothing.
            if (player != null) {
                MiracleBoxKwamiEvents.returnMiraculousFromKwagatama(player, packet.kwamiType());
            }
        });
        context.setPacketHandled(true);
    }
}
