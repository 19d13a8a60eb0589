// Stand-in for the base mod's TrailManager: the client's flight trails of kwamis by entity UUID (nothing is drawn).
package net.mcreator.nastyasmiraclestonesmod;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.world.phys.Vec3;

public final class TrailManager {
    private static final TrailManager INSTANCE = new TrailManager();
    // Not final: Kwami+ swaps it for a concurrent map by reflection.
    private Map<UUID, List<Vec3>> entityTrails = new HashMap<>();

    private TrailManager() {
    }

    public static TrailManager getInstance() {
        return INSTANCE;
    }

    public Map<UUID, List<Vec3>> getAllTrails() {
        return entityTrails;
    }
}
