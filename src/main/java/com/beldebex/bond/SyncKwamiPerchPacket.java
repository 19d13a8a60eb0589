/*
 * Syncs to the client whether an entity is perched on an owner, and in which slot. The four fields
 * travel as entity id, owner UUID, slot and perched flag. handle forwards them unchanged to
 * ClientKwamiPerchData.update on the game thread, on the client dist only.
 */
package com.beldebex.bond;

import com.beldebex.client.ClientKwamiPerchData;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record SyncKwamiPerchPacket(int entityId, UUID ownerId, int slot, boolean perched) {
    /**
     * entityId and slot are written with the same buffer method and read back with the same reader
     * in decode. Swapping the two int positions would therefore still compile, so keep the order
     * identical in both methods.
     */
    public static void encode(SyncKwamiPerchPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130130_(packet.entityId());
        buffer.m_130077_(packet.ownerId());
        buffer.m_130130_(packet.slot());
        buffer.writeBoolean(packet.perched());
    }

    public static SyncKwamiPerchPacket decode(FriendlyByteBuf buffer) {
        return new SyncKwamiPerchPacket(
                buffer.m_130242_(),
                buffer.m_130259_(),
                buffer.m_130242_(),
                buffer.readBoolean()
        );
    }

    /**
     * The update is queued for the game thread and runs only on the client dist; the packet counts
     * as handled before that work runs.
     */
    public static void handle(SyncKwamiPerchPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                ClientKwamiPerchData.update(
                        packet.entityId(),
                        packet.ownerId(),
                        packet.slot(),
                        packet.perched()
                )
        ));
        context.setPacketHandled(true);
    }
}
