// Stand-in for Curios' ICuriosItemHandler: one entity's curios, slot id -> stacks handler; wear/unwear serve the host.
package top.theillusivec4.curios.api;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.world.item.ItemStack;

public class CuriosInventory {
    private final Map<String, CurioStacksHandler> curios = new LinkedHashMap<>();

    CuriosInventory(Map<String, CuriosApi.SlotType> slotTypes) {
        slotTypes.forEach((id, type) -> curios.put(id, new CurioStacksHandler(id, new CurioStacks(type.size(), type.accepts()))));
    }

    public Map<String, CurioStacksHandler> getCurios() {
        return curios;
    }

    // Moves one item of the stack into the first free slot that accepts it; returns that slot id, or null.
    public String wear(ItemStack stack) {
        for (CurioStacksHandler handler : curios.values()) {
            CurioStacks stacks = handler.getStacks();
            for (int slot = 0; slot < stacks.getSlots(); slot++) {
                if (stacks.getStackInSlot(slot).m_41619_() && stacks.isItemValid(slot, stack)) {
                    ItemStack worn = stack.m_41777_();
                    worn.m_41764_(1);
                    stacks.setStackInSlot(slot, worn);
                    stack.m_41774_(1);
                    return handler.getIdentifier();
                }
            }
        }
        return null;
    }

    // Takes the first stack out of the named slot type; empty if there is none.
    public ItemStack unwear(String slotId) {
        CurioStacksHandler handler = curios.get(slotId);
        if (handler == null) {
            return ItemStack.f_41583_;
        }
        CurioStacks stacks = handler.getStacks();
        for (int slot = 0; slot < stacks.getSlots(); slot++) {
            ItemStack stack = stacks.getStackInSlot(slot);
            if (!stack.m_41619_()) {
                stacks.setStackInSlot(slot, ItemStack.f_41583_);
                return stack;
            }
        }
        return ItemStack.f_41583_;
    }
}
