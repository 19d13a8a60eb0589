// Stand-in for Minecraft 1.20.1's EntityRenderDispatcher (net.minecraft.client.renderer.entity).
package net.minecraft.client.renderer.entity;

public class EntityRenderDispatcher {
}
