// Stand-in for Minecraft 1.20.1's Item (net.minecraft.world.item): its properties, its name from its registry id,
// and the hooks items override (use, useOn, interactLivingEntity, inventoryTick, appendHoverText, isFoil, getName).
package net.minecraft.world.item;

import java.util.List;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;
import net.minecraftforge.registries.ForgeRegistries;

public class Item implements ItemLike {
    final int maxStackSize;
    @Nullable
    private Object renderProperties;

    public Item(Properties properties) {
        this.maxStackSize = properties.maxStackSize;
        // As Forge: the client extensions are collected when the item is built.
        initializeClient(extensions -> renderProperties = extensions);
    }

    @Override
    public Item asItem() {
        return this;
    }

    public int getMaxStackSize() {
        return maxStackSize;
    }

    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
    }

    @Nullable
    public Object getRenderPropertiesInternal() {
        return renderProperties;
    }

    // "item.<namespace>.<path>" from the registry id.
    public String getDescriptionId() {
        // Worked out on each call, and an item with no id gives "item.unregistered", unlike
        // Minecraft, which keeps the id it first made and falls back to the registry's default
        // key.
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(this);
        return id == null ? "item.unregistered" : "item." + id.m_135827_() + "." + id.m_135815_().replace('/', '.');
    }

    public Component m_7626_(ItemStack stack) {
        return Component.m_237115_(getDescriptionId());
    }

    public ItemStack m_7968_() {
        return new ItemStack(this);
    }

    /**
     * There is no food handling here, unlike Minecraft, whose Item starts eating when the item is
     * edible.
     */
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        return InteractionResultHolder.m_19098_(player.m_21120_(hand));
    }

    public InteractionResult m_6225_(UseOnContext context) {
        return InteractionResult.PASS;
    }

    public InteractionResult m_6880_(ItemStack stack, Player player, LivingEntity target, InteractionHand hand) {
        return InteractionResult.PASS;
    }

    public void m_6883_(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {
    }

    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
    }

    /**
     * Always false in this stub, unlike Minecraft, where an enchanted stack glints.
     */
    public boolean m_5812_(ItemStack stack) {
        return false;
    }

    @Override
    public String toString() {
        // Gives the full id, unlike Minecraft's Item, which gives only the path.
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(this);
        return id == null ? super.toString() : id.toString();
    }

    public static class Properties {
        int maxStackSize = 64;

        public Properties m_41487_(int maxStackSize) {
            this.maxStackSize = maxStackSize;
            return this;
        }
    }
}
