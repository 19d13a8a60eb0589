/*
 * Handles a client-to-server request to change one kwami type's behavior settings for the sending
 * player. handle resolves the sender, drops unsupported types, and applies the flags to the
 * player's KWAMI_BOND capability. It then resyncs the whole bond state back to that player through
 * KwamiBondNetwork.syncTo.
 */
package com.beldebex.bond;

import com.beldebex.registry.BeldeBexTags;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public record UpdateKwamiBehaviorPacket(
        ResourceLocation kwamiType,
        boolean noClipEnabled,
        boolean followEnabled,
        boolean boxEmergenceEnabled
) {
    public static void encode(UpdateKwamiBehaviorPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130085_(packet.kwamiType());
        buffer.writeBoolean(packet.noClipEnabled());
        buffer.writeBoolean(packet.followEnabled());
        buffer.writeBoolean(packet.boxEmergenceEnabled());
    }

    public static UpdateKwamiBehaviorPacket decode(FriendlyByteBuf buffer) {
        return new UpdateKwamiBehaviorPacket(
                buffer.m_130281_(),
                buffer.readBoolean(),
                buffer.readBoolean(),
                buffer.readBoolean()
        );
    }

    public static void handle(UpdateKwamiBehaviorPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            // getSender is null for packets received on the client side; in that case the handler
            // returns without changing anything.
            ServerPlayer player = context.getSender();
            if (player == null) {
                return;
            }

            // The normalized type is the key for every capability call below, while the support
            // check is made on the type as sent.
            ResourceLocation normalizedType = KwamiBond.normalizeKwamiType(packet.kwamiType());
            if (!BeldeBexTags.isSupportedKwami(packet.kwamiType())) {
                return;
            }

            // No-clip and follow are stored only when the player is already a friend of that
            // kwami, but the box-emergence flag is stored either way. The sync runs after both, so
            // the client receives the final state. If the capability is absent, nothing is changed
            // and no sync is sent.
            player.getCapability(KwamiBondProvider.KWAMI_BOND).ifPresent(cap -> {
                if (cap.isFriend(normalizedType)) {
                    cap.updateSettings(normalizedType, packet.noClipEnabled(), packet.followEnabled());
                }
                cap.setBoxEmergenceEnabled(normalizedType, packet.boxEmergenceEnabled());
                KwamiBondNetwork.syncTo(player, cap);
            });
        });
        context.setPacketHandled(true);
    }
}
