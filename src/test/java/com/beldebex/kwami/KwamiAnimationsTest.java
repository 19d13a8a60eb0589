/*
 * Checks KwamiAnimations.set on a NastiaEntity: on a server level an "eating" animation blocks
 * other animation requests for 34 level ticks, while on a client level the call changes nothing.
 */
package com.beldebex.kwami;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import net.mcreator.nastyasmiraclestonesmod.entity.NastiaEntity;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.Level;

class KwamiAnimationsTest {
    /**
     * A bare creature type, sized 0.3 by 0.4, is all NastiaEntity needs here.
     */
    private static final EntityType<NastiaEntity> KWAMI = new EntityType<>(NastiaEntity::new, MobCategory.CREATURE, 0.3F, 0.4F);

    private static ServerLevel level() {
        // Each call builds its own server, so the tests share no level state.
        MinecraftServer server = new MinecraftServer(0L);
        server.createLevels();
        return server.m_129783_();
    }

    @Test
    void eatingHoldsOffOtherAnimationsFor34Ticks() {
        ServerLevel level = level();
        NastiaEntity kwami = new NastiaEntity(KWAMI, level);
        level.tickTime();
        KwamiAnimations.set(kwami, "eating");
        // After 33 ticks of eating, flying is still refused; the 34th tick lets it through.
        for (int tick = 0; tick < 33; tick++) {
            level.tickTime();
        }
        KwamiAnimations.set(kwami, "flying");
        assertEquals("eating", kwami.getSyncedAnimation());

        level.tickTime();
        KwamiAnimations.set(kwami, "flying");
        assertEquals("flying", kwami.getSyncedAnimation());
    }

    @Test
    void clientSideCallsAreIgnored() {
        Level clientLevel = new ClientLevel(level());
        NastiaEntity kwami = new NastiaEntity(KWAMI, clientLevel);
        KwamiAnimations.set(kwami, "eating");
        // The client-level call is dropped, so the synced animation stays as it was at creation.
        assertEquals("", kwami.getSyncedAnimation());
    }
}
