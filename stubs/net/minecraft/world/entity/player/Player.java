// Stand-in for Minecraft 1.20.1's Player (net.minecraft.world.entity.player): profile, inventory and hands, menus,
// ender chest, cooldowns, abilities, sneaking; the acts a player's hands do (drop with ItemTossEvent, attack with
// AttackEntityEvent, using an entity with PlayerInteractEvent) and the tick with TickEvent.PlayerTickEvent.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.inventory.PlayerEnderChestContainer;
import net.minecraft.world.item.ItemCooldowns;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.item.ItemTossEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;

public abstract class Player extends LivingEntity {
    private final GameProfile gameProfile;
    private final Inventory inventory = new Inventory(this);
    private final Abilities abilities = new Abilities();
    private final PlayerEnderChestContainer enderChest = new PlayerEnderChestContainer();
    private final ItemCooldowns cooldowns = new ItemCooldowns();
    public final InventoryMenu f_36095_;
    public AbstractContainerMenu f_36096_;
    private boolean shiftKeyDown;

    public Player(Level level, BlockPos pos, float yRot, GameProfile profile) {
        super(EntityType.PLAYER, level);
        this.gameProfile = profile;
        this.uuid = profile.getId();
        this.f_36095_ = new InventoryMenu(inventory, !level.m_5776_(), this);
        this.f_36096_ = f_36095_;
        m_7678_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5, yRot, 0.0F);
    }

    public GameProfile m_36316_() {
        return gameProfile;
    }

    public Inventory m_150109_() {
        return inventory;
    }

    public Abilities m_150110_() {
        return abilities;
    }

    public PlayerEnderChestContainer m_36327_() {
        return enderChest;
    }

    public ItemCooldowns m_36335_() {
        return cooldowns;
    }

    public abstract boolean m_5833_();

    public abstract boolean m_7500_();

    @Override
    public Component m_5446_() {
        return Component.m_237113_(gameProfile.getName());
    }

    @Override
    public float m_20192_() {
        return shiftKeyDown ? 1.27F : 1.62F;
    }

    @Override
    public boolean m_6144_() {
        return shiftKeyDown;
    }

    public void setShiftKeyDown(boolean down) {
        shiftKeyDown = down;
    }

    public void m_6915_() {
        f_36096_ = f_36095_;
    }

    // Hands are the selected main slot and the offhand slot of the inventory.
    @Override
    public ItemStack m_21120_(InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? inventory.getSelected() : inventory.offhand.get(0);
    }

    @Override
    public void m_21008_(InteractionHand hand, ItemStack stack) {
        if (hand == InteractionHand.MAIN_HAND) {
            inventory.f_35974_.set(inventory.f_35977_, stack);
        } else {
            inventory.offhand.set(0, stack);
        }
    }

    @Override
    public void m_8119_() {
        MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.START, this));
        super.m_8119_();
        if (!m_213877_()) {
            inventory.tick();
            cooldowns.tick();
        }
        MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, this));
    }

    // The item entity a dropped stack becomes, not yet in the level: thrown along the look, or scattered on death.
    public ItemEntity makeDrop(ItemStack stack, boolean dropAround, boolean includeThrower) {
        if (stack.m_41619_()) {
            return null;
        }
        ItemEntity item = new ItemEntity(m_9236_(), m_20185_(), m_20186_() + m_20192_() - 0.3, m_20189_(), stack);
        item.setPickUpDelay(40);
        if (includeThrower) {
            item.setThrower(m_20148_());
        }
        if (dropAround) {
            float speed = m_217043_().m_188501_() * 0.5F;
            float angle = m_217043_().m_188501_() * (float) (Math.PI * 2);
            item.m_20334_(-Math.sin(angle) * speed, 0.2, Math.cos(angle) * speed);
        } else {
            Vec3 look = m_20154_();
            item.m_20334_(look.f_82479_ * 0.3, look.f_82480_ * 0.3 + 0.1, look.f_82481_ * 0.3);
        }
        return item;
    }

    // A toss: ItemTossEvent, and the item joins the level unless the event is cancelled.
    public ItemEntity m_36176_(ItemStack stack, boolean includeThrower) {
        ItemEntity item = makeDrop(stack, false, includeThrower);
        if (item == null || MinecraftForge.EVENT_BUS.post(new ItemTossEvent(item, this))) {
            return null;
        }
        if (!m_9236_().m_5776_()) {
            m_9236_().m_7967_(item);
        }
        return item;
    }

    // The drop key: one item (or the whole stack) of the selected slot is tossed.
    public boolean dropSelected(boolean fullStack) {
        ItemStack removed = inventory.removeFromSelected(fullStack);
        return !removed.m_41619_() && m_36176_(removed, true) != null;
    }

    @Override
    public boolean isInvulnerableTo(DamageSource source) {
        // Abilities block every damage source here. Vanilla checks them in hurt, lets sources
        // tagged bypasses_invulnerability through, and applies the drowning, fall, fire and freeze
        // game rules.
        return super.isInvulnerableTo(source) || abilities.invulnerable;
    }

    // The player's saved data carries its inventory, as vanilla's does.
    @Override
    protected void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        // Only the inventory and the selected slot are saved here. Vanilla also writes the ender
        // chest, abilities, food and experience.
        tag.m_128365_("Inventory", inventory.m_36026_(new ListTag()));
        tag.m_128405_("SelectedItemSlot", inventory.f_35977_);
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        inventory.m_36035_(tag.m_128437_("Inventory", Tag.TAG_COMPOUND));
        inventory.f_35977_ = tag.m_128451_("SelectedItemSlot");
    }

    // On death the whole inventory drops unless keepInventory is on.
    @Override
    protected void dropEquipment() {
        if (m_9236_().m_46469_().m_46207_(GameRules.f_46133_)) {
            return;
        }
        // Stacks cursed with vanishing drop too here, while vanilla destroys them first.
        for (int slot = 0; slot < inventory.m_6643_(); slot++) {
            ItemStack stack = inventory.m_8020_(slot);
            if (!stack.m_41619_()) {
                inventory.m_6836_(slot, ItemStack.f_41583_);
                addDrop(makeDrop(stack, true, false));
            }
        }
    }

    // A dead player stays in the level until it respawns.
    @Override
    protected void onDeathRemoval() {
    }

    // Attack: AttackEntityEvent (cancelling stops it), then a living target takes the hand's damage (1, a fist).
    public void attack(Entity target) {
        if (MinecraftForge.EVENT_BUS.post(new AttackEntityEvent(this, target))) {
            return;
        }
        if (target instanceof LivingEntity living) {
            // The damage is always 1 here. Vanilla reads the attack damage attribute and adds
            // crits, sweeps and knockback.
            living.m_6469_(m_269291_().playerAttack(this), 1.0F);
        }
    }

    // Using an entity with a hand, as the server handles it: EntityInteractSpecific, EntityInteract, the entity's
    // own interaction, then the held item's use on a living entity.
    public InteractionResult interactOn(Entity target, InteractionHand hand) {
        Vec3 local = new Vec3(0.0, target.m_20206_() / 2.0, 0.0);
        PlayerInteractEvent.EntityInteractSpecific specific = new PlayerInteractEvent.EntityInteractSpecific(this, hand, target, local);
        if (MinecraftForge.EVENT_BUS.post(specific)) {
            return specific.getCancellationResult();
        }
        PlayerInteractEvent.EntityInteract interact = new PlayerInteractEvent.EntityInteract(this, hand, target);
        if (MinecraftForge.EVENT_BUS.post(interact)) {
            return interact.getCancellationResult();
        }
        InteractionResult result = target.m_6096_(this, hand);
        if (result.m_19077_()) {
            return result;
        }
        ItemStack stack = m_21120_(hand);
        if (!stack.m_41619_() && target instanceof LivingEntity living) {
            return stack.interactLivingEntity(this, living, hand);
        }
        return InteractionResult.PASS;
    }
}
