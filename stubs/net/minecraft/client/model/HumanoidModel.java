// Stand-in for Minecraft 1.20.1's HumanoidModel (net.minecraft.client.model).
package net.minecraft.client.model;

public class HumanoidModel<T extends net.minecraft.world.entity.LivingEntity> extends EntityModel<T> {
}
