// Stand-in for Minecraft 1.20.1's ClampedItemPropertyFunction (net.minecraft.client.renderer.item): an item model property, clamped to 0..1 when read.
package net.minecraft.client.renderer.item;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

public interface ClampedItemPropertyFunction {
    float unclampedCall(ItemStack stack, ClientLevel level, LivingEntity entity, int seed);

    default float call(ItemStack stack, ClientLevel level, LivingEntity entity, int seed) {
        return Math.max(0.0F, Math.min(1.0F, unclampedCall(stack, level, entity, seed)));
    }
}
