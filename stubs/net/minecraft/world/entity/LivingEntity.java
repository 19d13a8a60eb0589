// Stand-in for Minecraft 1.20.1's LivingEntity (net.minecraft.world.entity): health, effects with real durations,
// hands, body/head rotation, hurt (LivingAttackEvent), death (LivingDeathEvent, LivingDropsEvent) and the living
// tick (LivingEvent.LivingTickEvent).
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.living.LivingEvent;

public abstract class LivingEntity extends Entity {
    public float f_20883_;
    public float f_20884_;
    public float f_20885_;
    public float f_20886_;
    private float health;
    private float maxHealth = 20.0F;
    protected boolean dead;
    private final Map<MobEffect, MobEffectInstance> effects = new LinkedHashMap<>();
    private ItemStack mainHand = ItemStack.f_41583_;
    private ItemStack offHand = ItemStack.f_41583_;
    private InteractionHand swingingArm;
    // While dying, drops are collected here for LivingDropsEvent instead of being added to the level.
    protected List<ItemEntity> capturedDrops;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        this.health = maxHealth;
    }

    @Override
    protected void m_8097_() {
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        if (tag.m_128441_("Health")) {
            health = tag.m_128457_("Health");
        }
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        tag.m_128350_("Health", health);
    }

    // Health.

    public float health() {
        return health;
    }

    private void setHealthTo(float value) {
        health = Math.max(0.0F, Math.min(value, maxHealth));
    }

    @Override
    public boolean m_6084_() {
        return !m_213877_() && health > 0.0F;
    }

    @Override
    public boolean m_6087_() {
        return !m_213877_();
    }

    // Fires LivingAttackEvent first; a cancelled event, an invulnerable or a dead target takes no damage.
    public boolean m_6469_(DamageSource source, float amount) {
        if (MinecraftForge.EVENT_BUS.post(new LivingAttackEvent(this, source, amount))) {
            return false;
        }
        if (isInvulnerableTo(source) || m_9236_().m_5776_() || dead || health <= 0.0F) {
            return false;
        }
        // Health drops by the raw amount here. There is no armor or resistance reduction, no
        // LivingHurtEvent or LivingDamageEvent, and no short immunity after a hit, all of which
        // Minecraft with Forge applies.
        setHealthTo(health - amount);
        if (health <= 0.0F) {
            die(source);
        }
        return true;
    }

    public boolean isInvulnerableTo(DamageSource source) {
        // This stub ignores the source. Minecraft also lets creative players and sources that
        // bypass invulnerability through the flag, and makes fire-immune entities immune to fire
        // damage.
        return invulnerable;
    }

    // Death: LivingDeathEvent (cancelling keeps it alive), then the drops go through LivingDropsEvent.
    public void die(DamageSource source) {
        if (dead) {
            return;
        }
        if (MinecraftForge.EVENT_BUS.post(new LivingDeathEvent(this, source))) {
            if (health <= 0.0F) {
                health = 1.0F;
            }
            return;
        }
        dead = true;
        health = 0.0F;
        capturedDrops = new ArrayList<>();
        dropEquipment();
        Collection<ItemEntity> drops = capturedDrops;
        capturedDrops = null;
        if (!MinecraftForge.EVENT_BUS.post(new LivingDropsEvent(this, source, drops, 0, source.m_7639_() != null))) {
            for (ItemEntity drop : drops) {
                m_9236_().m_7967_(drop);
            }
        }
        // Removal follows at once here, while Minecraft keeps the body for a twenty-tick death
        // animation before removing it.
        onDeathRemoval();
    }

    protected void dropEquipment() {
    }

    protected void onDeathRemoval() {
        m_142687_(RemovalReason.KILLED);
    }

    // Adds the item entity to the death drops while dying, else to the level.
    protected void addDrop(ItemEntity item) {
        if (capturedDrops != null) {
            capturedDrops.add(item);
        } else {
            m_9236_().m_7967_(item);
        }
    }

    // Effects.

    public boolean m_7292_(MobEffectInstance instance) {
        // No canBeAffected check or MobEffectEvent runs here, unlike Forge's addEffect.
        MobEffectInstance existing = effects.get(instance.effect());
        if (existing == null) {
            effects.put(instance.effect(), instance);
            return true;
        }
        return existing.mergeFrom(instance);
    }

    public boolean m_21023_(MobEffect effect) {
        return effects.containsKey(effect);
    }

    public boolean m_21195_(MobEffect effect) {
        return effects.remove(effect) != null;
    }

    public Collection<MobEffectInstance> activeEffects() {
        return effects.values();
    }

    // Hands.

    public ItemStack m_21120_(InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? mainHand : offHand;
    }

    public void m_21008_(InteractionHand hand, ItemStack stack) {
        if (hand == InteractionHand.MAIN_HAND) {
            mainHand = stack;
        } else {
            offHand = stack;
        }
    }

    public ItemStack m_21205_() {
        return m_21120_(InteractionHand.MAIN_HAND);
    }

    public ItemStack m_21206_() {
        return m_21120_(InteractionHand.OFF_HAND);
    }

    // Only recorded: the arm that swings is drawn by the client.
    public void m_21011_(InteractionHand hand, boolean sendToSwingingClients) {
        swingingArm = hand;
    }

    // Rotation of head and body.

    @Override
    public float m_6080_() {
        return f_20885_;
    }

    @Override
    public void m_5616_(float yHeadRot) {
        f_20885_ = yHeadRot;
    }

    @Override
    public void m_5618_(float yBodyRot) {
        f_20883_ = yBodyRot;
    }

    // The living tick: LivingTickEvent first (cancelling skips the rest), then the entity tick and the effects.
    @Override
    public void m_8119_() {
        if (MinecraftForge.EVENT_BUS.post(new LivingEvent.LivingTickEvent(this))) {
            return;
        }
        f_20884_ = f_20883_;
        f_20886_ = f_20885_;
        super.m_8119_();
        if (!m_9236_().m_5776_()) {
            effects.values().removeIf(effect -> !effect.tickDown());
        }
    }
}
