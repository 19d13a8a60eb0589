/*
 * Carries a conversation reply from the server to the client: the Kwami type and name, the
 * player's message, the Kwami's response and the bond percentage. encode and decode must process
 * the fields in the same order and with the same length caps. handle passes the decoded values to
 * KwamiConversationScreen.receiveReply.
 */
package com.beldebex.conversation;

import com.beldebex.client.KwamiConversationScreen;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record KwamiChatReplyPacket(
        ResourceLocation kwamiType,
        String kwamiName,
        String playerMessage,
        String response,
        int bondPercent
) {
    /**
     * encode and decode both use these caps, so one edit changes both sides. The message cap
     * equals the one in SendKwamiChatMessagePacket.
     */
    private static final int MAX_NAME_LENGTH = 80;
    private static final int MAX_MESSAGE_LENGTH = 220;
    private static final int MAX_RESPONSE_LENGTH = 700;

    public static void encode(KwamiChatReplyPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130085_(packet.kwamiType());
        buffer.m_130072_(packet.kwamiName(), MAX_NAME_LENGTH);
        buffer.m_130072_(packet.playerMessage(), MAX_MESSAGE_LENGTH);
        buffer.m_130072_(packet.response(), MAX_RESPONSE_LENGTH);
        buffer.writeInt(packet.bondPercent());
    }

    public static KwamiChatReplyPacket decode(FriendlyByteBuf buffer) {
        return new KwamiChatReplyPacket(
                buffer.m_130281_(),
                buffer.m_130136_(MAX_NAME_LENGTH),
                buffer.m_130136_(MAX_MESSAGE_LENGTH),
                buffer.m_130136_(MAX_RESPONSE_LENGTH),
                buffer.readInt()
        );
    }

    public static void handle(KwamiChatReplyPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // enqueueWork moves the call onto the main thread. DistExecutor runs the screen update
        // only on the client distribution, so a dedicated server never touches the client screen
        // class.
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                KwamiConversationScreen.receiveReply(
                        packet.kwamiType(),
                        packet.kwamiName(),
                        packet.playerMessage(),
                        packet.response(),
                        packet.bondPercent()
                )
        ));
        context.setPacketHandled(true);
    }
}
