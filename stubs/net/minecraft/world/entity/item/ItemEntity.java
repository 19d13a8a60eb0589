// Stand-in for Minecraft 1.20.1's ItemEntity: a dropped stack with age, pickup delay and thrower; a player's touch
// picks it up through EntityItemPickupEvent.
package net.minecraft.world.entity.item;

import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.EntityItemPickupEvent;

public class ItemEntity extends Entity {
    private static final int LIFETIME = 6000;

    private ItemStack item = ItemStack.f_41583_;
    private int age;
    private int pickupDelay;
    private UUID thrower;

    public ItemEntity(EntityType<? extends ItemEntity> type, Level level) {
        super(type, level);
    }

    public ItemEntity(Level level, double x, double y, double z, ItemStack stack) {
        this(EntityType.ITEM, level);
        m_6034_(x, y, z);
        m_146922_(level.f_46441_.m_188501_() * 360.0F);
        m_20334_(level.f_46441_.m_188500_() * 0.2 - 0.1, 0.2, level.f_46441_.m_188500_() * 0.2 - 0.1);
        this.item = stack;
    }

    public ItemStack m_32055_() {
        return item;
    }

    public void m_32045_(ItemStack stack) {
        this.item = stack;
    }

    public int m_32059_() {
        return age;
    }

    public void setPickUpDelay(int ticks) {
        this.pickupDelay = ticks;
    }

    public void setThrower(UUID thrower) {
        this.thrower = thrower;
    }

    public UUID thrower() {
        return thrower;
    }

    @Override
    public Component m_5446_() {
        return m_8077_() ? super.m_5446_() : item.m_41786_();
    }

    @Override
    public void m_8119_() {
        if (item.m_41619_()) {
            m_146870_();
            return;
        }
        // This tick does not merge the item with nearby equal stacks, as Minecraft's item tick
        // does.
        super.m_8119_();
        if (onGround) {
            // On the ground an item slides with the block's friction (0.6 for most blocks), as vanilla's item tick.
            Vec3 motion = m_20184_();
            m_20256_(new Vec3(motion.f_82479_ * 0.6, motion.f_82480_, motion.f_82481_ * 0.6));
        }
        if (pickupDelay > 0) {
            pickupDelay--;
        }
        age++;
        // Expiry is a fixed 6000 ticks here with no ItemExpireEvent. Forge takes the lifespan from
        // the item and posts ItemExpireEvent, which can extend it.
        if (!m_9236_().m_5776_() && age >= LIFETIME) {
            m_146870_();
        }
    }

    // A player touching the item: after the pickup delay, EntityItemPickupEvent (cancelling leaves the item), then
    // as much of the stack as fits goes into the player's inventory. True when something was taken.
    public boolean playerTouch(Player player) {
        if (m_9236_().m_5776_() || pickupDelay > 0 || m_213877_() || item.m_41619_()) {
            return false;
        }
        if (MinecraftForge.EVENT_BUS.post(new EntityItemPickupEvent(player, this))) {
            return false;
        }
        int before = item.m_41613_();
        // Here no ItemPickupEvent, pickup statistic or take animation follows, as they do in
        // Minecraft with Forge.
        player.m_150109_().m_36054_(item);
        if (item.m_41619_()) {
            m_146870_();
        }
        return item.m_41619_() || item.m_41613_() < before;
    }

    @Override
    protected void m_8097_() {
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        tag.m_128405_("Age", age);
        tag.m_128405_("PickupDelay", pickupDelay);
        if (thrower != null) {
            tag.m_128362_("Thrower", thrower);
        }
        if (!item.m_41619_()) {
            tag.m_128365_("Item", item.m_41739_(new CompoundTag()));
        }
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        age = tag.m_128451_("Age");
        if (tag.m_128441_("PickupDelay")) {
            pickupDelay = tag.m_128451_("PickupDelay");
        }
        if (tag.m_128403_("Thrower")) {
            thrower = tag.m_128342_("Thrower");
        }
        item = ItemStack.m_41712_(tag.m_128469_("Item"));
        if (item.m_41619_()) {
            m_146870_();
        }
    }
}
