// Stand-in for Minecraft 1.20.1's TamableAnimal: owner UUID and tame flag, saved as "Owner".
package net.minecraft.world.entity;

import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public abstract class TamableAnimal extends Animal {
    private UUID ownerUUID;
    private boolean tame;

    protected TamableAnimal(EntityType<? extends TamableAnimal> type, Level level) {
        super(type, level);
    }

    public UUID m_21805_() {
        return ownerUUID;
    }

    public void m_21816_(UUID owner) {
        this.ownerUUID = owner;
    }

    public boolean isTame() {
        return tame;
    }

    public void m_7105_(boolean tame) {
        this.tame = tame;
    }

    public void m_21828_(Player player) {
        // Only the tame flag and owner are set here, while Minecraft also fires the tame-animal
        // advancement trigger for a server player.
        m_7105_(true);
        m_21816_(player.m_20148_());
    }

    public boolean m_21830_(LivingEntity entity) {
        return ownerUUID != null && ownerUUID.equals(entity.m_20148_());
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        if (ownerUUID != null) {
            tag.m_128362_("Owner", ownerUUID);
        }
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        if (tag.m_128403_("Owner")) {
            ownerUUID = tag.m_128342_("Owner");
            m_7105_(true);
        }
    }
}
