/*
 * Sends a player's whole kwami bond state to the client as one NBT compound. handle passes it to
 * ClientKwamiBondData.load on the game thread, on the client dist only.
 */
package com.beldebex.bond;

import com.beldebex.client.ClientKwamiBondData;

import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record SyncKwamiBondPacket(CompoundTag tag) {
    public static void encode(SyncKwamiBondPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130079_(packet.tag());
    }

    public static SyncKwamiBondPacket decode(FriendlyByteBuf buffer) {
        CompoundTag tag = buffer.m_130260_();
        // A null tag read from the buffer is replaced with an empty compound, so the record, and
        // later load, never hold null.
        return new SyncKwamiBondPacket(tag == null ? new CompoundTag() : tag);
    }

    public static void handle(SyncKwamiBondPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientKwamiBondData.load(packet.tag())));
        context.setPacketHandled(true);
    }
}
