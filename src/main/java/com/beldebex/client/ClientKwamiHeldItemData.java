/*
 * Caches the item each Kwami is shown holding, keyed by client entity id, in a ConcurrentHashMap.
 * update replaces entries, while pruneMissing and clear drop them.
 */
package com.beldebex.client;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.IntPredicate;

import net.minecraft.world.item.ItemStack;

public final class ClientKwamiHeldItemData {
    private static final Map<Integer, ItemStack> HELD_ITEMS = new ConcurrentHashMap<>();

    private ClientKwamiHeldItemData() {
    }

    public static void clear() {
        HELD_ITEMS.clear();
    }

    public static void pruneMissing(IntPredicate stillPresent) {
        HELD_ITEMS.keySet().removeIf(id -> !stillPresent.test(id));
    }

    public static void update(int entityId, ItemStack stack) {
        // A stack for which m_41619_() is true removes the entry instead of being stored.
        if (stack.m_41619_()) {
            HELD_ITEMS.remove(entityId);
            return;
        }

        ItemStack display = stack.m_41777_();
        display.m_41764_(1);
        HELD_ITEMS.put(entityId, display);
    }

    public static ItemStack get(int entityId) {
        // An unknown id yields ItemStack.f_41583_ rather than null.
        return HELD_ITEMS.getOrDefault(entityId, ItemStack.f_41583_);
    }
}
