// Stand-in for Minecraft 1.20.1's LevelReader (net.minecraft.world.level): a level's height, chunks, biome and block collisions.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.phys.AABB;

public interface LevelReader extends BlockGetter {
    int m_141937_();

    int m_151558_();

    boolean m_5776_();

    Holder<Biome> m_204166_(BlockPos pos);

    boolean m_7232_(int chunkX, int chunkZ);

    ChunkAccess m_46865_(BlockPos pos);

    default boolean isOutsideBuildHeight(int y) {
        return y < m_141937_() || y >= m_151558_();
    }

    default boolean m_46805_(BlockPos pos) {
        return m_7232_(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
    }

    // True when no block collision shape overlaps the box (entities never block here: none of the stand-in's collide).
    default boolean m_45756_(Entity entity, AABB box) {
        // Unlike vanilla, the world border is not checked here either, so a box beyond it can
        // still count as free.
        AABB inner = new AABB(box.f_82288_ + 1.0E-7D, box.f_82289_ + 1.0E-7D, box.f_82290_ + 1.0E-7D,
                box.f_82291_ - 1.0E-7D, box.f_82292_ - 1.0E-7D, box.f_82293_ - 1.0E-7D);
        int minX = (int) Math.floor(inner.f_82288_), maxX = (int) Math.floor(inner.f_82291_);
        int minY = (int) Math.floor(inner.f_82289_), maxY = (int) Math.floor(inner.f_82292_);
        int minZ = (int) Math.floor(inner.f_82290_), maxZ = (int) Math.floor(inner.f_82293_);
        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = minZ; z <= maxZ; z++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    BlockState state = m_8055_(pos);
                    for (AABB local : state.m_60812_(this, pos).boxes()) {
                        if (local.m_82386_(x, y, z).m_82381_(inner)) {
                            return false;
                        }
                    }
                }
            }
        }
        return true;
    }
}
