// Stand-in for Minecraft 1.20.1's LevelStem (net.minecraft.world.level.dimension): a dimension entry, its type and its generator.
package net.minecraft.world.level.dimension;

import net.minecraft.core.Holder;
import net.minecraft.world.level.chunk.ChunkGenerator;

public record LevelStem(Holder<DimensionType> f_63975_, ChunkGenerator f_63976_) {
}
