/*
 * A short-lived entity that saves no fields of its own and ends itself after LIFETIME_TICKS ticks.
 * Forge's entity spawning packet is what makes it appear on clients.
 */
package com.beldebex.effect;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraftforge.network.NetworkHooks;

public class KwamiForceFieldEntity extends Entity {
    private static final int LIFETIME_TICKS = 18;

    public KwamiForceFieldEntity(EntityType<? extends KwamiForceFieldEntity> entityType, Level level) {
        super(entityType, level);
        this.f_19794_ = true;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // These are reapplied after super.m_8119_() on every tick, so both settings hold for the
        // rest of the tick whatever the base tick left.
        this.f_19794_ = true;
        this.m_20242_(true);
        // Removal happens only when m_5776_ is false, and only once f_19797_ reaches 18 or more.
        if (!this.m_9236_().m_5776_() && this.f_19797_ >= LIFETIME_TICKS) {
            this.m_146870_();
        }
    }

    @Override
    protected void m_8097_() {
    }

    @Override
    protected void m_7378_(CompoundTag compound) {
    }

    @Override
    protected void m_7380_(CompoundTag compound) {
    }

    @Override
    public Packet<ClientGamePacketListener> m_5654_() {
        return NetworkHooks.getEntitySpawningPacket(this);
    }

    @Override
    public boolean m_6783_(double distance) {
        return distance < 4096.0D;
    }
}
