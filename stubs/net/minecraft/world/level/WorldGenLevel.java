// Stand-in for Minecraft 1.20.1's WorldGenLevel (net.minecraft.world.level): the level a feature places into, with the world seed.
package net.minecraft.world.level;

public interface WorldGenLevel extends LevelAccessor {
    long m_7328_();
}
