/*
 * Sends four floats from server to client, written and read in the order drop, forward, scale,
 * unit, 16 bytes in all; on the client handle passes them, in that same order, to
 * HeldItemPlacement.set.
 */
package com.beldebex.bond;

import com.beldebex.client.HeldItemPlacement;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server-to-client placement of items held at a kwami's hand.
 */
public record SyncHeldItemPlacementPacket(float drop, float forward, float scale, float unit) {
    public static void encode(SyncHeldItemPlacementPacket packet, FriendlyByteBuf buffer) {
        buffer.writeFloat(packet.drop());
        buffer.writeFloat(packet.forward());
        buffer.writeFloat(packet.scale());
        buffer.writeFloat(packet.unit());
    }

    public static SyncHeldItemPlacementPacket decode(FriendlyByteBuf buffer) {
        // Java evaluates these reads left to right, so each float lands in the field encode wrote
        // it from.
        return new SyncHeldItemPlacementPacket(buffer.readFloat(), buffer.readFloat(), buffer.readFloat(), buffer.readFloat());
    }

    public static void handle(SyncHeldItemPlacementPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // Runs only on the client dist, keeping the client-only HeldItemPlacement off a dedicated
        // server.
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                HeldItemPlacement.set(packet.drop(), packet.forward(), packet.scale(), packet.unit())));
        context.setPacketHandled(true);
    }
}
