/*
 * Empty server-to-client message whose handle queues KwamiQuizScreen.closeIfOpen on the client,
 * limited to the client dist; that call decides whether a screen is actually open to close.
 */
package com.beldebex.quiz;

import com.beldebex.client.KwamiQuizScreen;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server-to-client request to close the kwami test screen.
 */
public record CloseKwamiQuizPacket() {
    public static void encode(CloseKwamiQuizPacket packet, FriendlyByteBuf buffer) {
    }

    public static CloseKwamiQuizPacket decode(FriendlyByteBuf buffer) {
        return new CloseKwamiQuizPacket();
    }

    public static void handle(CloseKwamiQuizPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                KwamiQuizScreen.closeIfOpen()));
        // Marked handled before the queued close runs.
        context.setPacketHandled(true);
    }
}
