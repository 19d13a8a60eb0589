// Stand-in for Minecraft 1.20.1's Pose: the body pose of an entity.
package net.minecraft.world.entity;

/**
 * Only two of vanilla's poses exist here.
 */
public enum Pose { STANDING, SLEEPING }
