/*
 * Checks the three client-bound kwami packets: bond, perch and held item. Each one is sent through
 * encode, decode and handle by a shared helper, exactly as the client would receive it. The
 * handlers only queue their work, so each test runs NetworkEvent.Context.runQueuedWork before
 * reading the static client stores ClientKwamiBondData, ClientKwamiPerchData and
 * ClientKwamiHeldItemData.
 */
package com.beldebex.bond;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.beldebex.client.ClientKwamiBondData;
import com.beldebex.client.ClientKwamiHeldItemData;
import com.beldebex.client.ClientKwamiPerchData;

import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

import org.junit.jupiter.api.Test;

import io.netty.buffer.Unpooled;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;

class SyncKwamiPacketsTest {
    private static final ResourceLocation TIKKI = new ResourceLocation("nastyas_miracle_stones_mod", "tikki");

    /** Encodes, decodes and handles the packet as the client's network thread would; returns the context. */
    private static <P> NetworkEvent.Context receive(P packet, BiConsumer<P, FriendlyByteBuf> encode,
            Function<FriendlyByteBuf, P> decode, BiConsumer<P, Supplier<NetworkEvent.Context>> handle) {
        // An unpooled heap buffer stands in for the wire, so the same bytes are written and then
        // read back.
        FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer());
        encode.accept(packet, buffer);
        P decoded = decode.apply(buffer);
        // Decode must consume every byte that encode wrote, otherwise the two sides disagree on
        // the layout.
        assertEquals(0, buffer.unwrap().readableBytes());
        // The context is marked for the server-to-client direction and has no network manager.
        NetworkEvent.Context context = new NetworkEvent.Context(NetworkDirection.PLAY_TO_CLIENT, null);
        // The handler runs as the network thread would, and the same context is returned so that
        // the caller can check its handled flag.
        NetworkEvent.Context.onNetworkThread(() -> handle.accept(decoded, () -> context));
        return context;
    }

    @Test
    void bondPacketReplacesTheClientBondOnTheMainThread() {
        KwamiBond bond = new KwamiBond();
        bond.addBondProgress(TIKKI, UUID.randomUUID(), "Tikki", 100);
        bond.updateSettings(TIKKI, false, true);
        bond.setBoxEmergenceEnabled(TIKKI, false);
        // The client bond store is static, so it is cleared to keep earlier state from affecting
        // the checks.
        ClientKwamiBondData.clear();

        NetworkEvent.Context context = receive(new SyncKwamiBondPacket(bond.save()),
                SyncKwamiBondPacket::encode, SyncKwamiBondPacket::decode, SyncKwamiBondPacket::handle);
        // The handler marks the packet handled straight away.
        assertTrue(context.getPacketHandled());
        // The bond is still 0 here because applying it waits for the queued main-thread work.
        assertEquals(0, ClientKwamiBondData.getBondPercent(TIKKI));
        // Only after the queued work runs does the client hold the full 100 percent bond with its
        // settings.
        NetworkEvent.Context.runQueuedWork();
        assertEquals(100, ClientKwamiBondData.getBondPercent(TIKKI));
        assertEquals("Tikki", ClientKwamiBondData.getBondName(TIKKI));
        assertFalse(ClientKwamiBondData.getNoClipEnabled(TIKKI));
        assertTrue(ClientKwamiBondData.getFollowEnabled(TIKKI));
        assertFalse(ClientKwamiBondData.isBoxEmergenceEnabled(TIKKI));

        // A packet without a tag arrives as an empty bond.
        receive(new SyncKwamiBondPacket(null),
                SyncKwamiBondPacket::encode, SyncKwamiBondPacket::decode, SyncKwamiBondPacket::handle);
        NetworkEvent.Context.runQueuedWork();
        assertEquals(0, ClientKwamiBondData.getBondPercent(TIKKI));
        // The empty bond also brings back the default of box emergence enabled, replacing the
        // false from the earlier packet.
        assertTrue(ClientKwamiBondData.isBoxEmergenceEnabled(TIKKI));
    }

    @Test
    void perchPacketPerchesAndUnperchesTheKwami() {
        UUID owner = UUID.randomUUID();
        // A true flag stores a perch for entity 300 holding the owner and the given number.
        receive(new SyncKwamiPerchPacket(300, owner, 2, true),
                SyncKwamiPerchPacket::encode, SyncKwamiPerchPacket::decode, SyncKwamiPerchPacket::handle);
        NetworkEvent.Context.runQueuedWork();
        assertEquals(new ClientKwamiPerchData.Perch(owner, 2), ClientKwamiPerchData.get(300).orElseThrow());

        // The same packet with false removes the perch for entity 300 entirely.
        receive(new SyncKwamiPerchPacket(300, owner, 2, false),
                SyncKwamiPerchPacket::encode, SyncKwamiPerchPacket::decode, SyncKwamiPerchPacket::handle);
        NetworkEvent.Context.runQueuedWork();
        assertFalse(ClientKwamiPerchData.get(300).isPresent());
    }

    @Test
    void heldItemPacketShowsOneOfTheStackAndAnEmptyStackClearsIt() {
        // The stack of 5 carries a custom tag, to show that the tag survives the packet.
        ItemStack stack = new ItemStack(Items.f_42415_, 5);
        stack.m_41784_().m_128359_("Marker", "held");
        receive(new SyncKwamiHeldItemPacket(301, stack),
                SyncKwamiHeldItemPacket::encode, SyncKwamiHeldItemPacket::decode, SyncKwamiHeldItemPacket::handle);
        NetworkEvent.Context.runQueuedWork();
        ItemStack shown = ClientKwamiHeldItemData.get(301);
        assertEquals(Items.f_42415_, shown.m_41720_());
        // The client keeps a copy of one item with the same tag, not the whole stack of 5.
        assertEquals(1, shown.m_41613_());
        assertEquals("held", shown.m_41783_().m_128461_("Marker"));

        // Sending an empty stack for the same entity clears what the client shows.
        receive(new SyncKwamiHeldItemPacket(301, ItemStack.f_41583_),
                SyncKwamiHeldItemPacket::encode, SyncKwamiHeldItemPacket::decode, SyncKwamiHeldItemPacket::handle);
        NetworkEvent.Context.runQueuedWork();
        assertTrue(ClientKwamiHeldItemData.get(301).m_41619_());
    }
}
