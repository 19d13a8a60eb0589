// Stand-in for Minecraft 1.20.1's BlockBehaviour (net.minecraft.world.level.block.state): block properties and behaviour
package net.minecraft.world.level.block.state;

public abstract class BlockBehaviour {
}
