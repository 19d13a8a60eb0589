// Stand-in for Minecraft 1.20.1's PathNavigation: only records the requested destination (no path finding).
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.world.phys.Vec3;

public class PathNavigation {
    private Vec3 destination;
    private double speed;

    public boolean m_26519_(double x, double y, double z, double speed) {
        this.destination = new Vec3(x, y, z);
        this.speed = speed;
        // Always true; vanilla returns false when no path is found.
        return true;
    }

    public void m_26573_() {
        destination = null;
    }

    public Vec3 destination() {
        return destination;
    }
}
