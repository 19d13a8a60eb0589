/*
 * Carries a kwami type, a display name and a flag to the receiving client, which opens
 * KwagatamaScreen with them. Fields are decoded in the order they were encoded, so the two methods
 * must change together.
 */
package com.beldebex.kwagatama;

import com.beldebex.client.KwagatamaScreen;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record OpenKwagatamaMenuPacket(ResourceLocation kwamiType, String displayName, boolean quizAvailable) {

    public static void encode(OpenKwagatamaMenuPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130085_(packet.kwamiType());
        buffer.m_130070_(packet.displayName());
        buffer.writeBoolean(packet.quizAvailable());
    }

    public static OpenKwagatamaMenuPacket decode(FriendlyByteBuf buffer) {
        return new OpenKwagatamaMenuPacket(buffer.m_130281_(), buffer.m_130277_(), buffer.readBoolean());
    }

    public static void handle(OpenKwagatamaMenuPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // DistExecutor runs the screen call only on the client distribution, so a dedicated server
        // never touches KwagatamaScreen.
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                KwagatamaScreen.open(packet.kwamiType(), packet.displayName(), packet.quizAvailable())));
        context.setPacketHandled(true);
    }
}
