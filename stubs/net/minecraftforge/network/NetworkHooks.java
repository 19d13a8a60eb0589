// Stand-in for Forge 1.20.1's NetworkHooks (net.minecraftforge.network): opening a menu with extra data for the
// client, and the spawn packet of modded entities.
package net.minecraftforge.network;

import io.netty.buffer.Unpooled;
import java.util.function.Consumer;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerContainerEvent;
import net.minecraftforge.registries.ForgeRegistries;

public class NetworkHooks {
    // What Forge sends to spawn a modded entity on the client; only named here (no client-side entity tracking).
    public record SpawnEntity(int entityId, Entity entity) implements Packet<ClientGamePacketListener> {
    }

    public static Packet<ClientGamePacketListener> getEntitySpawningPacket(Entity entity) {
        return new SpawnEntity(entity.m_19879_(), entity);
    }

    public static void openScreen(ServerPlayer player, MenuProvider provider) {
        openScreen(player, provider, buffer -> {
        });
    }

    // Server: close the open menu, build the new one, make it the player's menu and send the open-container
    // packet (printed). Client (when the player is the one this process plays): build the menu from the extra
    // data with the menu type's factory and open its registered screen, on the main thread.
    public static void openScreen(ServerPlayer player, MenuProvider provider, Consumer<FriendlyByteBuf> extraDataWriter) {
        if (player.m_9236_().m_5776_()) {
            return;
        }
        player.m_6915_();
        int windowId = player.nextContainerCounter(); // needs: advance the player's container counter (counter % 100 + 1) and return it
        FriendlyByteBuf extraData = new FriendlyByteBuf(Unpooled.buffer());
        extraDataWriter.accept(extraData);
        if (extraData.readableBytes() > 32600) {
            throw new IllegalArgumentException("Invalid PacketBuffer for openGui, found " + extraData.readableBytes() + " bytes");
        }
        AbstractContainerMenu menu = provider.createMenu(windowId, player.m_150109_(), player);
        if (menu == null) {
            return;
        }
        MenuType<?> type = menu.getType();
        Component title = provider.m_5446_();
        System.out.println("[packet to " + player.m_36316_().getName() + "] OpenContainer[id=" + windowId + ", type="
                + ForgeRegistries.MENU_TYPES.getKey(type) + ", title=" + title.getString() + ", extraData=" + extraData.readableBytes() + " bytes]");
        // Unlike Forge, the menu is not passed to initMenu, so no slot listener or initial
        // contents sync is set up.
        player.f_36096_ = menu;
        MinecraftForge.EVENT_BUS.post(new PlayerContainerEvent.Open(player, menu));

        LocalPlayer clientPlayer = Minecraft.m_91087_().f_91074_;
        if (clientPlayer == null || !clientPlayer.m_20148_().equals(player.m_20148_())) {
            return;
        }
        NetworkEvent.Context context = new NetworkEvent.Context(NetworkDirection.PLAY_TO_CLIENT, null);
        NetworkEvent.Context.onNetworkThread(() -> context.enqueueWork(() -> {
            AbstractContainerMenu clientMenu = type.create(windowId, clientPlayer.m_150109_(), extraData);
            if (clientMenu == null) {
                return;
            }
            clientPlayer.f_36096_ = clientMenu;
            MenuScreens.open(type, clientMenu, clientPlayer.m_150109_(), title);
        }));
    }
}
