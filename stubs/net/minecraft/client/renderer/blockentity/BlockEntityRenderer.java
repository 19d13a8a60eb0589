// Stand-in for Minecraft 1.20.1's BlockEntityRenderer (net.minecraft.client.renderer.blockentity).
package net.minecraft.client.renderer.blockentity;

public interface BlockEntityRenderer<T extends net.minecraft.world.level.block.entity.BlockEntity> {
}
