// Stand-in for Minecraft 1.20.1's Camera (net.minecraft.client): where the view is, at the eyes of the camera entity.
package net.minecraft.client;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class Camera {
    private Vec3 position = Vec3.f_82478_;

    public Vec3 m_90583_() {
        return position;
    }

    public void setup(Entity entity) {
        // Always at the current eyes, unlike the game's camera, which interpolates by partial tick
        // and can be detached.
        position = entity.m_20182_().m_82520_(0.0D, entity.m_20192_(), 0.0D);
    }
}
