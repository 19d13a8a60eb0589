/*
 * Empty server-to-client message: handle queues KwamiGuideScreen.open on the client's main thread,
 * and only on the client dist, so the screen class stays off a dedicated server.
 */
package com.beldebex.guide;

import com.beldebex.client.KwamiGuideScreen;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server-to-client request to open the kwami guide.
 */
public record OpenKwamiGuidePacket() {
    public static void encode(OpenKwamiGuidePacket packet, FriendlyByteBuf buffer) {
    }

    public static OpenKwamiGuidePacket decode(FriendlyByteBuf buffer) {
        return new OpenKwamiGuidePacket();
    }

    public static void handle(OpenKwamiGuidePacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                KwamiGuideScreen.open()));
        // Handled at once; the screen opens when the queued work runs.
        context.setPacketHandled(true);
    }
}
