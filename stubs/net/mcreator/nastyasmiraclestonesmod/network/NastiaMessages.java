// Stand-in for the base mod's network messages on its channel: player variable sync, opening a kwami's GUI,
// the transformation key and the GUI power buttons.
package net.mcreator.nastyasmiraclestonesmod.network;

import java.util.function.Supplier;

import net.mcreator.nastyasmiraclestonesmod.NastyasMiracleStonesModMod;
import net.mcreator.nastyasmiraclestonesmod.client.NastiaScreens;
import net.mcreator.nastyasmiraclestonesmod.procedures.TransformationPriNazhatiiKlavishiProcedure;
import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

public final class NastiaMessages {
    public record PlayerVariablesSyncMessage(CompoundTag data) {
        // Printed with only the variables that differ from their defaults, so a run stays readable.
        @Override
        public String toString() {
            CompoundTag defaults = new NastyasMiracleStonesModModVariables.PlayerVariables().writeNBT();
            CompoundTag shown = new CompoundTag();
            for (String key : data.m_128431_()) {
                if (!String.valueOf(data.m_128423_(key)).equals(String.valueOf(defaults.m_128423_(key)))) {
                    shown.m_128365_(key, data.m_128423_(key));
                }
            }
            return "PlayerVariablesSyncMessage[set=" + shown + "]";
        }
    }

    public record KwamiScreenMessage(String screen, int entityId) {
    }

    public record TransformationMessage() {
    }

    public record PowerButtonMessage(String kwami, String button) {
    }

    private NastiaMessages() {
    }

    public static void register() {
        int id = 0;
        NastyasMiracleStonesModMod.PACKET_HANDLER.messageBuilder(PlayerVariablesSyncMessage.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder((message, buffer) -> buffer.m_130079_(message.data()))
                .decoder(buffer -> new PlayerVariablesSyncMessage(buffer.m_130260_()))
                .consumerMainThread(NastiaMessages::handleSync)
                .add();
        NastyasMiracleStonesModMod.PACKET_HANDLER.messageBuilder(KwamiScreenMessage.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder((message, buffer) -> {
                    buffer.m_130070_(message.screen());
                    buffer.writeInt(message.entityId());
                })
                .decoder(buffer -> new KwamiScreenMessage(buffer.m_130277_(), buffer.readInt()))
                .consumerMainThread(NastiaMessages::handleScreen)
                .add();
        NastyasMiracleStonesModMod.PACKET_HANDLER.messageBuilder(TransformationMessage.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder((message, buffer) -> {
                })
                .decoder(buffer -> new TransformationMessage())
                .consumerMainThread(NastiaMessages::handleTransformation)
                .add();
        NastyasMiracleStonesModMod.PACKET_HANDLER.messageBuilder(PowerButtonMessage.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder((message, buffer) -> {
                    buffer.m_130070_(message.kwami());
                    buffer.m_130070_(message.button());
                })
                .decoder(buffer -> new PowerButtonMessage(buffer.m_130277_(), buffer.m_130277_()))
                .consumerMainThread(NastiaMessages::handlePowerButton)
                .add();
    }

    public static void syncPlayerVariables(ServerPlayer player, CompoundTag data) {
        NastyasMiracleStonesModMod.PACKET_HANDLER.send(PacketDistributor.PLAYER.with(() -> player), new PlayerVariablesSyncMessage(data));
    }

    public static void openScreen(ServerPlayer player, String screen, int entityId) {
        NastyasMiracleStonesModMod.PACKET_HANDLER.send(PacketDistributor.PLAYER.with(() -> player), new KwamiScreenMessage(screen, entityId));
    }

    public static void sendTransformation() {
        NastyasMiracleStonesModMod.PACKET_HANDLER.sendToServer(new TransformationMessage());
    }

    public static void sendPowerButton(String kwami, String button) {
        NastyasMiracleStonesModMod.PACKET_HANDLER.sendToServer(new PowerButtonMessage(kwami, button));
    }

    private static void handleSync(PlayerVariablesSyncMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> {
            if (Minecraft.m_91087_().f_91074_ != null) {
                Minecraft.m_91087_().f_91074_.getCapability(NastyasMiracleStonesModModVariables.PLAYER_VARIABLES_CAPABILITY)
                        .ifPresent(variables -> variables.readNBT(message.data()));
            }
        }));
        context.setPacketHandled(true);
    }

    private static void handleScreen(KwamiScreenMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> NastiaScreens.open(message.screen())));
        context.setPacketHandled(true);
    }

    private static void handleTransformation(TransformationMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        ServerPlayer player = context.getSender();
        context.enqueueWork(() -> {
            if (player != null) {
                TransformationPriNazhatiiKlavishiProcedure.execute(player.m_9236_(), player.m_20185_(), player.m_20186_(), player.m_20189_(), player);
            }
        });
        context.setPacketHandled(true);
    }

    // The base mod's powers themselves are not stood in: the press is recorded.
    private static void handlePowerButton(PowerButtonMessage message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        ServerPlayer player = context.getSender();
        context.enqueueWork(() -> System.out.println("[nastia power] " + (player == null ? "?" : player.m_36316_().getName())
                + " pressed " + message.button() + " (" + message.kwami() + ")"));
        context.setPacketHandled(true);
    }
}
