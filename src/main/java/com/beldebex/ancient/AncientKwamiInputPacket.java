/*
 * Carries five floats and a sprint flag from client to server; encode and decode walk the fields
 * in declaration order, and handle passes the whole record to
 * AncientKwamiControlEvents.handleInput for the sending player on the main server thread.
 */
package com.beldebex.ancient;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client-to-server movement input for the controlled ancient kwami, sent each client tick.
 */
public record AncientKwamiInputPacket(
        float forward,
        float strafe,
        float vertical,
        float yaw,
        float pitch,
        boolean sprinting
) {
    /**
     * Writes 5 × 4 float bytes plus one boolean byte, 21 bytes in all; decode reads them back in
     * this order.
     */
    public static void encode(AncientKwamiInputPacket packet, FriendlyByteBuf buffer) {
        buffer.writeFloat(packet.forward());
        buffer.writeFloat(packet.strafe());
        buffer.writeFloat(packet.vertical());
        buffer.writeFloat(packet.yaw());
        buffer.writeFloat(packet.pitch());
        buffer.writeBoolean(packet.sprinting());
    }

    /**
     * Java evaluates these arguments left to right, which keeps the reads in the order encode
     * wrote them.
     */
    public static AncientKwamiInputPacket decode(FriendlyByteBuf buffer) {
        return new AncientKwamiInputPacket(
                buffer.readFloat(),
                buffer.readFloat(),
                buffer.readFloat(),
                buffer.readFloat(),
                buffer.readFloat(),
                buffer.readBoolean()
        );
    }

    public static void handle(AncientKwamiInputPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            // A null sender drops the input.
            if (player != null) {
                AncientKwamiControlEvents.handleInput(player, packet);
            }
        });
        context.setPacketHandled(true);
    }
}
