/*
 * Takes a chat message from the client and checks on the main thread that the sender can talk to
 * that Kwami now. It then builds a response with KwamiConversationEngine and sends it back through
 * KwamiBondNetwork.replyKwamiChat. A failed check ends the handler silently with no reply, and the
 * packet is still marked handled.
 */
package com.beldebex.conversation;

import com.beldebex.bond.KwamiBond;
import com.beldebex.bond.KwamiBondNetwork;
import com.beldebex.bond.KwamiBondProvider;
import com.beldebex.registry.BeldeBexTags;

import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.registries.ForgeRegistries;

public record SendKwamiChatMessagePacket(ResourceLocation kwamiType, String message) {
    /**
     * Same cap as the reply packet's player-message field, so a message accepted here still fits
     * when it is echoed back after trimming.
     */
    private static final int MAX_MESSAGE_LENGTH = 220;

    public static void encode(SendKwamiChatMessagePacket packet, FriendlyByteBuf buffer) {
        buffer.m_130085_(packet.kwamiType());
        buffer.m_130072_(packet.message(), MAX_MESSAGE_LENGTH);
    }

    public static SendKwamiChatMessagePacket decode(FriendlyByteBuf buffer) {
        return new SendKwamiChatMessagePacket(
                buffer.m_130281_(),
                buffer.m_130136_(MAX_MESSAGE_LENGTH)
        );
    }

    public static void handle(SendKwamiChatMessagePacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player == null) {
                return;
            }

            // The tag check uses the raw type. The engine, the proximity search and the bond
            // lookup all use the normalized type.
            ResourceLocation normalizedType = KwamiBond.normalizeKwamiType(packet.kwamiType());
            if (!BeldeBexTags.isSupportedKwami(packet.kwamiType()) || !KwamiConversationEngine.canTalkTo(normalizedType)) {
                return;
            }

            if (!hasNearbyKwami(player, normalizedType)) {
                return;
            }

            // Trimming before the blank check rejects input that is only whitespace. The trimmed
            // text is what the engine sees and what is echoed back.
            String prompt = packet.message() == null ? "" : packet.message().trim();
            if (prompt.isBlank()) {
                return;
            }

            Optional<KwamiBond.Entry> entry = player.getCapability(KwamiBondProvider.KWAMI_BOND)
                    .resolve()
                    .flatMap(bond -> bond.getBond(normalizedType));
            // With no bond entry, the percent falls back to 0 and the name to the engine's
            // default. A stored name that is blank also falls back to the default.
            int percent = entry.map(KwamiBond.Entry::percent).orElse(0);
            String displayName = entry.map(KwamiBond.Entry::displayName)
                    .filter(name -> !name.isBlank())
                    .orElseGet(() -> KwamiConversationEngine.displayName(normalizedType));

            String response = KwamiConversationEngine.reply(player, normalizedType, percent, prompt);
            KwamiBondNetwork.replyKwamiChat(player, normalizedType, displayName, prompt, response, percent);
        });
        context.setPacketHandled(true);
    }

    /**
     * True when at least one living entity from the area built off the player with 8.0 passes the
     * predicate. Each candidate's registry key is normalized before comparing, and a null key
     * never matches.
     */
    private static boolean hasNearbyKwami(ServerPlayer player, ResourceLocation normalizedType) {
        return !player.m_9236_().m_6443_(LivingEntity.class, player.m_20191_().m_82400_(8.0D), entity -> {
            if (entity.m_6084_() && BeldeBexTags.isSupportedKwami(entity.m_6095_())) {
                ResourceLocation entityType = ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_());
                return entityType != null && normalizedType.equals(KwamiBond.normalizeKwamiType(entityType));
            }
            return false;
        }).isEmpty();
    }
}
