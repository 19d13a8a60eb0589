// Stand-in for Minecraft 1.20.1's BlockEntityRenderer (net.minecraft.client.renderer.blockentity): draws a block entity.
package net.minecraft.client.renderer.blockentity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.level.block.entity.BlockEntity;

public interface BlockEntityRenderer<T extends BlockEntity> {
    void render(T blockEntity, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight, int packedOverlay);

    default boolean m_5932_(T blockEntity) {
        return false;
    }

    default int m_142163_() {
        return 64;
    }
}
