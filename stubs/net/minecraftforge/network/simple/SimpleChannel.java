// Stand-in for Forge 1.20.1's SimpleChannel (net.minecraftforge.network.simple): messages registered by index and
// class. Sending really encodes the message (index byte, then the encoder's data) into a FriendlyByteBuf over a
// netty buffer, prints it, decodes it from those bytes on the receiving side and hands it to the handler with a
// NetworkEvent.Context. A PLAY_TO_CLIENT packet is received only when its target is the player this process's
// client plays; a PLAY_TO_SERVER packet comes from the server player with the client player's UUID.
package net.minecraftforge.network.simple;

import io.netty.buffer.Unpooled;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.server.ServerLifecycleHooks;

public class SimpleChannel {
    // Vanilla's custom payload limits.
    private static final int MAX_TO_SERVER = 32767;
    private static final int MAX_TO_CLIENT = 1048576;

    private record Message<M>(int index, Class<M> type, NetworkDirection direction, BiConsumer<M, FriendlyByteBuf> encoder,
            Function<FriendlyByteBuf, M> decoder, BiConsumer<M, Supplier<NetworkEvent.Context>> consumer, boolean mainThread) {
    }

    private final ResourceLocation name;
    private final Map<Integer, Message<?>> byIndex = new HashMap<>();
    private final Map<Class<?>, Message<?>> byType = new HashMap<>();

    public SimpleChannel(ResourceLocation name) {
        this.name = name;
    }

    public <M> MessageBuilder<M> messageBuilder(Class<M> type, int index, NetworkDirection direction) {
        return new MessageBuilder<>(this, type, index, direction);
    }

    public <M> MessageBuilder<M> messageBuilder(Class<M> type, int index) {
        return new MessageBuilder<>(this, type, index, null);
    }

    public <M> void send(PacketDistributor.PacketTarget target, M message) {
        List<ServerPlayer> players = target.players();
        for (ServerPlayer player : players) {
            FriendlyByteBuf buffer = encode(message, MAX_TO_CLIENT);
            System.out.println("[packet to " + player.m_36316_().getName() + "] " + message);
            LocalPlayer clientPlayer = Minecraft.m_91087_().f_91074_;
            if (clientPlayer != null && clientPlayer.m_20148_().equals(player.m_20148_())) {
                // Delivery happens inside this call: a network-thread handler runs before send
                // returns and a main-thread handler waits in the queue for the host's next
                // runQueuedWork, whereas in Forge the client receives the packet later, on its own
                // network thread.
                receive(buffer, NetworkDirection.PLAY_TO_CLIENT, null);
            }
        }
    }

    public <M> void sendToServer(M message) {
        FriendlyByteBuf buffer = encode(message, MAX_TO_SERVER);
        System.out.println("[packet to server] " + message);
        LocalPlayer clientPlayer = Minecraft.m_91087_().f_91074_;
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        ServerPlayer sender = clientPlayer == null || server == null ? null : server.m_6846_().m_11259_(clientPlayer.m_20148_());
        if (sender == null) {
            System.out.println("[packet dropped: no server player for the client] " + message);
            return;
        }
        // As in send, the server-side handler is reached before sendToServer returns instead of
        // after a real network round trip.
        receive(buffer, NetworkDirection.PLAY_TO_SERVER, sender);
    }

    @SuppressWarnings("unchecked")
    private <M> FriendlyByteBuf encode(M message, int limit) {
        Message<M> entry = (Message<M>) byType.get(message.getClass());
        if (entry == null) {
            throw new IllegalArgumentException("Invalid message " + message.getClass().getName() + " on channel " + name);
        }
        FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer());
        buffer.unwrap().writeByte(entry.index());
        if (entry.encoder() != null) {
            entry.encoder().accept(message, buffer);
        }
        if (buffer.readableBytes() > limit) {
            throw new IllegalArgumentException("Payload may not be larger than " + limit + " bytes: " + message);
        }
        return buffer;
    }

    @SuppressWarnings("unchecked")
    private <M> void receive(FriendlyByteBuf buffer, NetworkDirection direction, ServerPlayer sender) {
        int index = buffer.unwrap().readUnsignedByte();
        Message<M> entry = (Message<M>) byIndex.get(index);
        if (entry == null) {
            throw new IllegalStateException("Received invalid discriminator byte " + index + " on channel " + name);
        }
        if (entry.decoder() == null) {
            return;
        }
        M message = entry.decoder().apply(buffer);
        if (entry.direction() != null && entry.direction() != direction) {
            System.out.println("[packet dropped: " + entry.type().getSimpleName() + " is " + entry.direction() + ", received as " + direction + "]");
            return;
        }
        NetworkEvent.Context context = new NetworkEvent.Context(direction, sender);
        if (entry.consumer() == null) {
            return;
        }
        NetworkEvent.Context.onNetworkThread(() -> {
            if (entry.mainThread()) {
                context.enqueueWork(() -> entry.consumer().accept(message, () -> context));
                context.setPacketHandled(true);
            } else {
                entry.consumer().accept(message, () -> context);
            }
        });
    }

    public static class MessageBuilder<M> {
        private final SimpleChannel channel;
        private final Class<M> type;
        private final int index;
        private final NetworkDirection direction;
        private BiConsumer<M, FriendlyByteBuf> encoder;
        private Function<FriendlyByteBuf, M> decoder;
        private BiConsumer<M, Supplier<NetworkEvent.Context>> consumer;
        private boolean mainThread;

        MessageBuilder(SimpleChannel channel, Class<M> type, int index, NetworkDirection direction) {
            if (index < 0 || index > 255) {
                throw new IllegalArgumentException("Message index " + index + " does not fit the discriminator byte");
            }
            this.channel = channel;
            this.type = type;
            this.index = index;
            this.direction = direction;
        }

        public MessageBuilder<M> encoder(BiConsumer<M, FriendlyByteBuf> encoder) {
            this.encoder = encoder;
            return this;
        }

        public MessageBuilder<M> decoder(Function<FriendlyByteBuf, M> decoder) {
            this.decoder = decoder;
            return this;
        }

        public MessageBuilder<M> consumerMainThread(BiConsumer<M, Supplier<NetworkEvent.Context>> handler) {
            this.consumer = handler;
            this.mainThread = true;
            return this;
        }

        public MessageBuilder<M> consumerNetworkThread(BiConsumer<M, Supplier<NetworkEvent.Context>> handler) {
            this.consumer = handler;
            this.mainThread = false;
            return this;
        }

        public void add() {
            Message<M> message = new Message<>(index, type, direction, encoder, decoder, consumer, mainThread);
            channel.byIndex.put(index, message);
            channel.byType.put(type, message);
        }
    }
}
