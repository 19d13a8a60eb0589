// Stand-in for Minecraft 1.20.1's ClipContext (net.minecraft.world.level): a ray for Level.clip
package net.minecraft.world.level;

public class ClipContext {
}
