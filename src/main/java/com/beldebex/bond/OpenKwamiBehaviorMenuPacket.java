/*
 * Carries a kwami's behavior settings to the client and opens the behavior screen there. encode
 * writes the type, display name, percent and three flags in a fixed order. decode reads them back
 * in that same order into a new record. handle then passes the decoded values to
 * KwamiBehaviorScreen.open on the client.
 */
package com.beldebex.bond;

import com.beldebex.client.KwamiBehaviorScreen;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record OpenKwamiBehaviorMenuPacket(
        ResourceLocation kwamiType,
        String displayName,
        int percent,
        boolean noClipEnabled,
        boolean followEnabled,
        boolean boxEmergenceEnabled
) {
    /**
     * The write order here is the wire format. decode reads fields by position, so adding,
     * removing or reordering a field must be done in both methods together.
     */
    public static void encode(OpenKwamiBehaviorMenuPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130085_(packet.kwamiType());
        buffer.m_130070_(packet.displayName());
        buffer.writeInt(packet.percent());
        buffer.writeBoolean(packet.noClipEnabled());
        buffer.writeBoolean(packet.followEnabled());
        buffer.writeBoolean(packet.boxEmergenceEnabled());
    }

    public static OpenKwamiBehaviorMenuPacket decode(FriendlyByteBuf buffer) {
        return new OpenKwamiBehaviorMenuPacket(
                buffer.m_130281_(),
                buffer.m_130277_(),
                buffer.readInt(),
                buffer.readBoolean(),
                buffer.readBoolean(),
                buffer.readBoolean()
        );
    }

    /**
     * The screen is opened inside enqueueWork so that it runs on the game thread rather than the
     * network thread. DistExecutor limits the call to the client dist, so a dedicated server never
     * loads the screen class. The packet is marked handled right away, before the queued work
     * runs.
     */
    public static void handle(OpenKwamiBehaviorMenuPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                KwamiBehaviorScreen.open(
                        packet.kwamiType(),
                        packet.displayName(),
                        packet.percent(),
                        packet.noClipEnabled(),
                        packet.followEnabled(),
                        packet.boxEmergenceEnabled()
                )
        ));
        context.setPacketHandled(true);
    }
}
