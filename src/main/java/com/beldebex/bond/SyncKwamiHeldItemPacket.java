/*
 * Tells the client which item stack a given entity holds. The entity id and the stack are written
 * and read in that order, and handle queues ClientKwamiHeldItemData.update on the game thread, on
 * the client dist only.
 */
package com.beldebex.bond;

import com.beldebex.client.ClientKwamiHeldItemData;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record SyncKwamiHeldItemPacket(int entityId, ItemStack stack) {
    /**
     * The entity id goes first, then the stack; decode reads them back in this same order.
     */
    public static void encode(SyncKwamiHeldItemPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130130_(packet.entityId());
        buffer.m_130055_(packet.stack());
    }

    public static SyncKwamiHeldItemPacket decode(FriendlyByteBuf buffer) {
        return new SyncKwamiHeldItemPacket(buffer.m_130242_(), buffer.m_130267_());
    }

    /**
     * The packet is marked handled straight away; the client update itself runs later, when the
     * queued work is processed.
     */
    public static void handle(SyncKwamiHeldItemPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(
                Dist.CLIENT,
                () -> () -> ClientKwamiHeldItemData.update(packet.entityId(), packet.stack())
        ));
        context.setPacketHandled(true);
    }
}
