/*
 * Carries one quiz question from server to client and opens the quiz screen there. encode and
 * decode handle the same fields in the same order, with the option list prefixed by its count, and
 * handle schedules the screen opening from the decoded record.
 */
package com.beldebex.quiz;

import com.beldebex.client.KwamiQuizScreen;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record OpenKwamiQuizPacket(
        ResourceLocation kwamiType,
        String kwamiName,
        int questionNumber,
        int totalQuestions,
        String prompt,
        List<String> options
) {
    /**
     * Field order here must match decode exactly, or every later field is read from the wrong
     * bytes.
     */
    public static void encode(OpenKwamiQuizPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130085_(packet.kwamiType());
        buffer.m_130070_(packet.kwamiName());
        buffer.m_130130_(packet.questionNumber());
        buffer.m_130130_(packet.totalQuestions());
        buffer.m_130070_(packet.prompt());
        buffer.m_130130_(packet.options().size());
        for (String option : packet.options()) {
            buffer.m_130070_(option);
        }
    }

    public static OpenKwamiQuizPacket decode(FriendlyByteBuf buffer) {
        ResourceLocation kwamiType = buffer.m_130281_();
        String kwamiName = buffer.m_130277_();
        int questionNumber = buffer.m_130242_();
        int totalQuestions = buffer.m_130242_();
        String prompt = buffer.m_130277_();
        // The count written by encode sets how many option strings follow.
        int optionCount = buffer.m_130242_();
        List<String> options = new ArrayList<>();
        for (int index = 0; index < optionCount; index++) {
            options.add(buffer.m_130277_());
        }
        return new OpenKwamiQuizPacket(kwamiType, kwamiName, questionNumber, totalQuestions, prompt, List.copyOf(options));
    }

    public static void handle(OpenKwamiQuizPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // The work is queued onto the main thread rather than run in the network handler, and the
        // screen code runs only on the client distribution, so a dedicated server never reaches
        // the screen class.
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                KwamiQuizScreen.open(
                        packet.kwamiType(),
                        packet.kwamiName(),
                        packet.questionNumber(),
                        packet.totalQuestions(),
                        packet.prompt(),
                        packet.options()
                )
        ));
        context.setPacketHandled(true);
    }
}
