// Stand-in for Minecraft 1.20.1's EntityRendererProvider (net.minecraft.client.renderer.entity): builds an entity renderer from the client's renderers.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;

public interface EntityRendererProvider<T extends Entity> {
    EntityRenderer<T> create(Context context);

    class Context {
        private final Minecraft minecraft;

        public Context(Minecraft minecraft) {
            this.minecraft = minecraft;
        }

        public EntityRenderDispatcher entityRenderDispatcher() {
            return minecraft.m_91290_();
        }
    }
}
