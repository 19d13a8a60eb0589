/*
 * Item form of a captured kwami. create writes the entity's type id, display name and persistent
 * data into the stack tag, and kwamiType, storedKwamiData and the name override read them back for
 * CarriedKwamiEvents. Using the item on the server releases the kwami. Each server-side tick call
 * for a player hands the stack to CarriedKwamiEvents.tickCarriedKwami, which also keeps
 * HELD_TICKS_KEY in the same tag.
 */
package com.beldebex.kwami;

import com.beldebex.client.CarriedKwamiEntityItemRenderer;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;
import net.minecraftforge.registries.ForgeRegistries;

public class CarriedKwamiItem extends Item {
    public static final String KWAMI_TYPE_KEY = "BeldeBexKwamiType";
    public static final String KWAMI_NAME_KEY = "BeldeBexKwamiName";
    public static final String KWAMI_DATA_KEY = "BeldeBexKwamiData";
    public static final String HELD_TICKS_KEY = "BeldeBexHeldTicks";

    public CarriedKwamiItem(Item.Properties properties) {
        super(properties.m_41487_(1));
    }

    /**
     * A type missing from the registry leaves KWAMI_TYPE_KEY unset, so kwamiType returns null,
     * every respawn path refuses the stack and tickCarriedKwami ignores it. The name is stored as
     * plain text and also set as a light-purple custom name.
     */
    public static ItemStack create(LivingEntity kwami, Item item) {
        ItemStack stack = new ItemStack(item);
        CompoundTag tag = stack.m_41784_();
        ResourceLocation type = ForgeRegistries.ENTITY_TYPES.getKey(kwami.m_6095_());
        if (type != null) {
            tag.m_128359_(KWAMI_TYPE_KEY, type.toString());
        }
        tag.m_128359_(KWAMI_NAME_KEY, kwami.m_5446_().getString());
        tag.m_128365_(KWAMI_DATA_KEY, kwami.getPersistentData().m_6426_());
        stack.m_41714_(Component.m_237113_(kwami.m_5446_().getString()).m_130940_(ChatFormatting.LIGHT_PURPLE));
        return stack;
    }

    /**
     * Returns null when there is no tag or no type key, so callers treat such stacks as carrying
     * no kwami.
     */
    public static ResourceLocation kwamiType(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        return tag != null && tag.m_128441_(KWAMI_TYPE_KEY) ? ResourceLocation.m_135820_(tag.m_128461_(KWAMI_TYPE_KEY)) : null;
    }

    /**
     * Returns a new empty tag when nothing is stored, so respawnFromStack can merge the result
     * without a null check.
     */
    public static CompoundTag storedKwamiData(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        return tag != null && tag.m_128441_(KWAMI_DATA_KEY) ? tag.m_128469_(KWAMI_DATA_KEY).m_6426_() : new CompoundTag();
    }

    /**
     * Shows the stored kwami name in place of the item's default name.
     */
    @Override
    public Component m_7626_(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        if (tag != null && tag.m_128441_(KWAMI_NAME_KEY)) {
            return Component.m_237113_(tag.m_128461_(KWAMI_NAME_KEY));
        }
        return super.m_7626_(stack);
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        if (!level.f_46443_ && player instanceof ServerPlayer serverPlayer) {
            CarriedKwamiEvents.releaseHeldKwami(serverPlayer, stack);
        }
        return InteractionResultHolder.m_19092_(stack, level.f_46443_);
    }

    @Override
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        consumer.accept(new IClientItemExtensions() {
            private BlockEntityWithoutLevelRenderer renderer;

            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                if (renderer == null) {
                    renderer = new CarriedKwamiEntityItemRenderer();
                }
                return renderer;
            }
        });
    }

    @Override
    public void m_6883_(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {
        if (!level.f_46443_ && entity instanceof ServerPlayer player) {
            CarriedKwamiEvents.tickCarriedKwami(player, stack);
        }
    }
}
