/*
 * Sends one entity id from server to client, where handle stores it through
 * ClientAncientKwamiControl.setControlledEntityId; decode must read the id with the call that
 * matches the write in encode.
 */
package com.beldebex.ancient;

import com.beldebex.client.ClientAncientKwamiControl;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server-to-client id of the ancient kwami the player now controls; -1 ends control.
 */
public record SyncAncientKwamiControlPacket(int entityId) {
    public static void encode(SyncAncientKwamiControlPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130130_(packet.entityId());
    }

    public static SyncAncientKwamiControlPacket decode(FriendlyByteBuf buffer) {
        return new SyncAncientKwamiControlPacket(buffer.m_130242_());
    }

    public static void handle(SyncAncientKwamiControlPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // DistExecutor runs the store only on the client dist, so ClientAncientKwamiControl is not
        // loaded on a dedicated server.
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                ClientAncientKwamiControl.setControlledEntityId(packet.entityId())));
        context.setPacketHandled(true);
    }
}
