// Stand-in for Minecraft 1.20.1's EntityModel (net.minecraft.client.model).
package net.minecraft.client.model;

public abstract class EntityModel<T extends net.minecraft.world.entity.Entity> {
}
