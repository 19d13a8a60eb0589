// Stand-in for Minecraft 1.20.1's EntityRenderDispatcher (net.minecraft.client.renderer.entity): the entity renderers built when the
// client loads its resources; accepts entity draws and draws nothing.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

import org.joml.Quaternionf;

public class EntityRenderDispatcher {
    private final Quaternionf cameraOrientation = new Quaternionf();
    private boolean renderShadow = true;
    private Map<EntityType<?>, EntityRenderer<?>> renderers = Map.of();

    public void loadRenderers(Minecraft minecraft) {
        renderers = EntityRenderers.createEntityRenderers(new EntityRendererProvider.Context(minecraft));
    }

    public EntityRenderer<?> rendererFor(EntityType<?> type) {
        return renderers.get(type);
    }

    /**
     * Stays the identity rotation here; vanilla sets it from the camera each frame.
     */
    public Quaternionf m_253208_() {
        return cameraOrientation;
    }

    public void m_114468_(boolean renderShadow) {
        this.renderShadow = renderShadow;
    }

    /**
     * Draws nothing; vanilla runs the entity's renderer and its shadow.
     */
    public <E extends Entity> void m_114384_(E entity, double x, double y, double z, float yRot, float partialTick,
            PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
    }
}
