/*
 * Checks KwagatamaLink's rules directly on item stacks, without the console. An unstamped stack
 * belongs to anyone but is not current, and binding stamps the owner and kwami name once. A second
 * binding from the same bond takes generation 2 and makes the first stack stale. A bare server,
 * two players and a bond record built by hand are all it needs.
 */
package com.beldebex.kwagatama;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.beldebex.bond.KwamiBond;

import java.util.UUID;

import org.junit.jupiter.api.Test;

import com.mojang.authlib.GameProfile;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

class KwagatamaLinkTest {
    private static final ResourceLocation TIKKI = new ResourceLocation("nastyas_miracle_stones_mod", "tikki");

    @Test
    void eachBindingStampsANewGenerationAndStalesTheOlderKwagatama() {
        // A fresh server with its levels created gives the players a level to stand in.
        MinecraftServer server = new MinecraftServer(0L);
        server.createLevels();
        ServerPlayer owner = new ServerPlayer(server, server.m_129783_(), new GameProfile(UUID.randomUUID(), "Marinette"));
        ServerPlayer other = new ServerPlayer(server, server.m_129783_(), new GameProfile(UUID.randomUUID(), "Chloe"));
        KwamiBond bond = new KwamiBond();
        // Records a Tikki bond with a random entity id, the name Tikki and progress 100.
        bond.addBondProgress(TIKKI, UUID.randomUUID(), "Tikki", 100);

        ItemStack first = new ItemStack(Items.f_42415_);
        // An unstamped stack belongs to anyone, even a player with no bond.
        assertTrue(KwagatamaLink.belongsTo(first, other, TIKKI));
        assertFalse(KwagatamaLink.isCurrent(first, bond, TIKKI));
        assertTrue(KwagatamaLink.bindIfUnstamped(first, owner, bond, TIKKI));
        // A stack that is already stamped is not stamped again, so another player cannot take it
        // over.
        assertFalse(KwagatamaLink.bindIfUnstamped(first, other, bond, TIKKI));
        assertEquals("Marinette", KwagatamaLink.owner(first, TIKKI).orElseThrow().ownerName());
        assertEquals("Tikki", KwagatamaLink.kwamiName(first).orElseThrow());
        assertTrue(KwagatamaLink.belongsTo(first, owner, TIKKI));
        assertFalse(KwagatamaLink.belongsTo(first, other, TIKKI));
        assertTrue(KwagatamaLink.isCurrent(first, bond, TIKKI));

        ItemStack second = new ItemStack(Items.f_42415_);
        KwagatamaLink.bindIfUnstamped(second, owner, bond, TIKKI);
        // The same bond gives the second stack the next generation, 2, which leaves the first
        // stale.
        assertEquals(2, KwagatamaLink.generation(second));
        assertTrue(KwagatamaLink.isCurrent(second, bond, TIKKI));
        assertFalse(KwagatamaLink.isCurrent(first, bond, TIKKI));
    }
}
