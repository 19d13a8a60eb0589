// Stand-in for Minecraft 1.20.1's ItemStack (net.minecraft.world.item): an item, a count and an NBT tag; custom
// names live in the tag's "display" compound; saved and read back as NBT; the entry points that run the item's hooks.
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraftforge.registries.ForgeRegistries;

public final class ItemStack {
    public static final ItemStack f_41583_ = new ItemStack((Item) null, 0);

    @Nullable
    private final Item item;
    private int count;
    @Nullable
    private CompoundTag tag;

    public ItemStack(ItemLike item) {
        this(item, 1);
    }

    public ItemStack(ItemLike item, int count) {
        // needs: ItemLike.asItem() giving the item (a Block gives its block item, or air)
        this.item = item == null ? null : item.asItem();
        this.count = count;
    }

    public Item m_41720_() {
        return m_41619_() ? Items.f_41852_ : item;
    }

    public boolean m_41619_() {
        return this == f_41583_ || item == null || item == Items.f_41852_ || count <= 0;
    }

    public int m_41613_() {
        return m_41619_() ? 0 : count;
    }

    public void m_41764_(int count) {
        this.count = count;
    }

    public void m_41769_(int amount) {
        m_41764_(count + amount);
    }

    public void m_41774_(int amount) {
        m_41769_(-amount);
    }

    public int m_41741_() {
        return m_41720_().maxStackSize;
    }

    public boolean isStackable() {
        return m_41741_() > 1;
    }

    // Takes up to amount items off this stack into a new stack with the same item and tag.
    public ItemStack split(int amount) {
        int taken = Math.min(amount, m_41613_());
        ItemStack part = copyWithCount(taken);
        m_41774_(taken);
        return part;
    }

    public ItemStack m_41777_() {
        return copyWithCount(m_41613_());
    }

    public ItemStack copyWithCount(int count) {
        if (m_41619_() || count <= 0) return f_41583_;
        ItemStack copy = new ItemStack(item, count);
        if (tag != null) copy.tag = tag.m_6426_();
        return copy;
    }

    public boolean m_150930_(Item other) {
        return m_41720_() == other;
    }

    public boolean m_204117_(TagKey<Item> tagKey) {
        // needs: TagKey.contains(ResourceLocation): whether the loaded tag lists that id
        return !m_41619_() && tagKey.contains(ForgeRegistries.ITEMS.getKey(item));
    }

    // Same item and equal tags (two empty stacks match).
    public static boolean m_150942_(ItemStack a, ItemStack b) {
        if (a.m_41720_() != b.m_41720_()) return false;
        if (a.m_41619_() && b.m_41619_()) return true;
        return Objects.equals(a.tag, b.tag);
    }

    @Nullable
    public CompoundTag m_41783_() {
        return tag;
    }

    public CompoundTag m_41784_() {
        if (tag == null) tag = new CompoundTag();
        return tag;
    }

    public void m_41751_(@Nullable CompoundTag tag) {
        this.tag = tag;
    }

    public boolean m_41782_() {
        return !m_41619_() && tag != null && !tag.isEmpty();
    }

    // A custom name is stored as component JSON under display.Name, as vanilla does.
    public ItemStack m_41714_(@Nullable Component name) {
        // Vanilla clears a name by getting or creating the display compound and removing Name from
        // it, so an empty display compound is left, or even made; here an emptied display compound
        // and an emptied tag are dropped.
        if (name == null) {
            if (tag != null && tag.m_128425_("display", 10)) {
                CompoundTag display = tag.m_128469_("display");
                display.m_128473_("Name");
                if (display.isEmpty()) tag.m_128473_("display");
                if (tag.isEmpty()) tag = null;
            }
            return this;
        }
        CompoundTag display = m_41784_().m_128469_("display");
        display.m_128359_("Name", Component.Serializer.m_130703_(name));
        tag.m_128365_("display", display);
        return this;
    }

    public boolean hasCustomHoverName() {
        return tag != null && tag.m_128425_("display", 10) && tag.m_128469_("display").m_128425_("Name", 8);
    }

    public Component m_41786_() {
        if (hasCustomHoverName()) {
            Component name = Component.Serializer.m_130701_(tag.m_128469_("display").m_128461_("Name"));
            if (name != null) return name;
        }
        return m_41720_().m_7626_(this);
    }

    public boolean m_41790_() {
        return !m_41619_() && item.m_5812_(this);
    }

    // The name line, then what the item adds.
    public List<Component> getTooltipLines(@Nullable Player player, TooltipFlag flag) {
        // Vanilla also styles the name (rarity colour, italics when custom), adds enchantments,
        // attribute modifiers and, for advanced tooltips, the item id, then posts Forge's tooltip
        // event; here only the name and the item's own lines are given.
        List<Component> lines = new ArrayList<>();
        lines.add(m_41786_());
        if (!m_41619_()) item.m_7373_(this, player == null ? null : player.m_9236_(), lines, flag);
        return lines;
    }

    // Writes id, Count and tag into the given compound and returns it.
    public CompoundTag m_41739_(CompoundTag out) {
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(m_41720_());
        out.m_128359_("id", id == null ? "minecraft:air" : id.toString());
        out.putByte("Count", (byte) m_41613_());
        if (tag != null) out.m_128365_("tag", tag.m_6426_());
        return out;
    }

    public static ItemStack m_41712_(CompoundTag in) {
        try {
            ResourceLocation id = ResourceLocation.m_135820_(in.m_128461_("id"));
            Item item = id == null ? null : ForgeRegistries.ITEMS.getValue(id);
            if (item == null) return f_41583_;
            ItemStack stack = new ItemStack(item, in.getByte("Count"));
            if (in.m_128425_("tag", 10)) stack.tag = in.m_128469_("tag").m_6426_();
            return stack.m_41619_() ? f_41583_ : stack;
        } catch (RuntimeException e) {
            // As vanilla: an unreadable stack loads as empty.
            return f_41583_;
        }
    }

    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        return m_41720_().m_7203_(level, player, hand);
    }

    public InteractionResult useOn(UseOnContext context) {
        // Vanilla with Forge first returns PASS when the player may not build and the stack's
        // CanPlaceOn entries do not allow the block, and awards the item-used stat on success;
        // here the item is called directly.
        return m_41720_().m_6225_(context);
    }

    public InteractionResult interactLivingEntity(Player player, LivingEntity target, InteractionHand hand) {
        return m_41720_().m_6880_(this, player, target, hand);
    }

    public void inventoryTick(Level level, Entity entity, int slot, boolean selected) {
        if (!m_41619_()) item.m_6883_(this, level, entity, slot, selected);
    }

    @Override
    public String toString() {
        return m_41613_() + " " + ForgeRegistries.ITEMS.getKey(m_41720_()) + (tag == null ? "" : " " + tag);
    }
}
