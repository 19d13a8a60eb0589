// Stand-in for Minecraft 1.20.1's DamageSource: a damage kind with its direct and causing entities.
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.Entity;

public class DamageSource {
    private final String msgId;
    private final Entity directEntity;
    private final Entity causingEntity;

    /**
     * Takes a bare message id; Minecraft's constructor takes a damage-type holder instead.
     */
    public DamageSource(String msgId, Entity directEntity, Entity causingEntity) {
        this.msgId = msgId;
        this.directEntity = directEntity;
        this.causingEntity = causingEntity;
    }

    public String msgId() {
        return msgId;
    }

    public Entity m_7639_() {
        return causingEntity;
    }

    public Entity m_7640_() {
        return directEntity;
    }

    @Override
    public String toString() {
        return "DamageSource (" + msgId + ")";
    }
}
