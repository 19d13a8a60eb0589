/*
 * Asks the server, with no payload, to open the controlled kwami's inventory: handle queues
 * AncientKwamiControlEvents.openInventory for the sender onto the main server thread.
 */
package com.beldebex.ancient;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client-to-server request to open the inventory of the controlled ancient kwami.
 */
public record OpenAncientKwamiInventoryPacket() {
    public static void encode(OpenAncientKwamiInventoryPacket packet, FriendlyByteBuf buffer) {
    }

    public static OpenAncientKwamiInventoryPacket decode(FriendlyByteBuf buffer) {
        return new OpenAncientKwamiInventoryPacket();
    }

    public static void handle(OpenAncientKwamiInventoryPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // Queued so the inventory call runs on the main thread instead of the network thread.
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            // No sender, nothing opened.
            if (player != null) {
                AncientKwamiControlEvents.openInventory(player);
            }
        });
        context.setPacketHandled(true);
    }
}
