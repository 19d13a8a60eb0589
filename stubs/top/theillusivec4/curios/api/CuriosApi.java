// Stand-in for Curios' CuriosApi (1.20.1): each player's curios inventory, built from the slot types mods register.
package top.theillusivec4.curios.api;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.util.LazyOptional;

public final class CuriosApi {
    record SlotType(int size, Predicate<ItemStack> accepts) {
    }

    private static final Map<String, SlotType> SLOT_TYPES = new LinkedHashMap<>();
    // Keyed by UUID: a respawned player object keeps its curios (as with keepInventory), and the
    // client player of the same UUID sees the same slots, as Curios' sync would show them.
    private static final Map<UUID, CuriosInventory> INVENTORIES = new HashMap<>();

    private CuriosApi() {
    }

    // Stands in for Curios' slot data files and the item tags that decide what a slot accepts.
    public static void registerSlotType(String id, int size, Predicate<ItemStack> accepts) {
        SLOT_TYPES.put(id, new SlotType(size, accepts));
    }

    // A new world: its players have worn nothing yet (Curios keeps the slots with each player's saved data).
    public static void newWorld() {
        INVENTORIES.clear();
    }

    public static LazyOptional<CuriosInventory> getCuriosInventory(LivingEntity entity) {
        if (!(entity instanceof Player)) {
            return LazyOptional.empty();
        }
        CuriosInventory inventory = INVENTORIES.computeIfAbsent(entity.m_20148_(), id -> new CuriosInventory(SLOT_TYPES));
        return LazyOptional.of(() -> inventory);
    }
}
