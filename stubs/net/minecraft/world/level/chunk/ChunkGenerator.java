// Stand-in for Minecraft 1.20.1's ChunkGenerator (net.minecraft.world.level.chunk): carried by a LevelStem; its kind
// (e.g. "minecraft:flat"), its biome, and the layers of blocks it lays in each new chunk, bottom up from baseY.
package net.minecraft.world.level.chunk;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public class ChunkGenerator {
    private final String kind;
    private final ResourceLocation biome;
    private final int baseY;
    private final List<Block> layers;

    public ChunkGenerator(String kind) {
        this(kind, new ResourceLocation("minecraft", "plains"), 0, List.of());
    }

    public ChunkGenerator(String kind, ResourceLocation biome, int baseY, List<Block> layers) {
        this.kind = kind;
        this.biome = biome;
        this.baseY = baseY;
        this.layers = List.copyOf(layers);
    }

    // Stands in for the overworld's noise terrain: flat plains ground, stone up to y=61, dirt, grass on top at y=63.
    public static ChunkGenerator overworld() {
        Block stone = Blocks.f_50069_;
        return new ChunkGenerator("minecraft:noise", new ResourceLocation("minecraft", "plains"), 55,
                List.of(stone, stone, stone, stone, stone, stone, stone, Blocks.f_50493_, Blocks.f_50440_));
    }

    public ResourceLocation biome() {
        return biome;
    }

    // Lays the layers into a new chunk.
    public void fillChunk(LevelChunk chunk) {
        int x0 = chunk.m_7697_().m_45604_();
        int z0 = chunk.m_7697_().m_45605_();
        for (int i = 0; i < layers.size(); i++) {
            for (int x = 0; x < 16; x++) {
                for (int z = 0; z < 16; z++) {
                    chunk.setBlockStateAt(new BlockPos(x0 + x, baseY + i, z0 + z), layers.get(i).m_49966_());
                }
            }
        }
    }

    public String kind() {
        return kind;
    }

    @Override
    public String toString() {
        return kind;
    }
}
