// Stand-in for Minecraft 1.20.1's ChunkGenerator (net.minecraft.world.level.chunk): carried by a LevelStem; only its kind (e.g. "minecraft:flat") is kept.
package net.minecraft.world.level.chunk;

public class ChunkGenerator {
    private final String kind;

    public ChunkGenerator(String kind) {
        this.kind = kind;
    }

    public String kind() {
        return kind;
    }

    @Override
    public String toString() {
        return kind;
    }
}
