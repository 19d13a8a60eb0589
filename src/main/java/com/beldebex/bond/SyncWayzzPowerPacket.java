/*
 * Carries one boolean from server to client, and on the client handle writes it straight into the
 * static NastyasMiracleStonesModModVariables.Wayzz_power field.
 */
package com.beldebex.bond;

import java.util.function.Supplier;

import net.mcreator.nastyasmiraclestonesmod.network.NastyasMiracleStonesModModVariables;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server-to-client update of whether Wayzz's power is available again.
 */
public record SyncWayzzPowerPacket(boolean available) {
    public static void encode(SyncWayzzPowerPacket packet, FriendlyByteBuf buffer) {
        buffer.writeBoolean(packet.available());
    }

    public static SyncWayzzPowerPacket decode(FriendlyByteBuf buffer) {
        return new SyncWayzzPowerPacket(buffer.readBoolean());
    }

    public static void handle(SyncWayzzPowerPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // The assignment is queued for the main client thread and only runs on the client dist;
        // encode writes a single byte for the flag.
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                NastyasMiracleStonesModModVariables.Wayzz_power = packet.available()));
        context.setPacketHandled(true);
    }
}
