/*
 * Carries a player's chosen quiz answer, as a kwami type and an option index, and hands it to
 * KwamiQuizEvents.answerQuiz on the receiving side's work queue. The packet passes through encode,
 * then decode, then handle, and encode and decode must keep the same field order. The answer is
 * applied only when the context reports a sending ServerPlayer.
 */
package com.beldebex.quiz;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public record AnswerKwamiQuizPacket(ResourceLocation kwamiType, int selectedOption) {
    public static void encode(AnswerKwamiQuizPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130085_(packet.kwamiType());
        buffer.m_130130_(packet.selectedOption());
    }

    public static AnswerKwamiQuizPacket decode(FriendlyByteBuf buffer) {
        // Reads the fields in the order encode wrote them. Changing one side alone would corrupt
        // the decoded fields.
        return new AnswerKwamiQuizPacket(buffer.m_130281_(), buffer.m_130242_());
    }

    public static void handle(AnswerKwamiQuizPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // Runs the answer inside enqueueWork instead of on the network thread, where it would
        // touch game state directly.
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player != null) {
                KwamiQuizEvents.answerQuiz(player, packet.kwamiType(), packet.selectedOption());
            }
        });
        // Marked handled right away, even though the queued work has not run yet.
        context.setPacketHandled(true);
    }
}
