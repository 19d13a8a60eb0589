// Stand-in for Minecraft 1.20.1's BlockPos: an integer block position, with MutableBlockPos.
package net.minecraft.core;

import java.util.Iterator;
import java.util.NoSuchElementException;

public class BlockPos extends Vec3i {
    public BlockPos(int x, int y, int z) {
        super(x, y, z);
    }

    public BlockPos(Vec3i v) {
        this(v.m_123341_(), v.m_123342_(), v.m_123343_());
    }

    public static BlockPos m_274561_(double x, double y, double z) {
        return new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }

    public static BlockPos m_274446_(Position p) {
        return m_274561_(p.m_7096_(), p.m_7098_(), p.m_7094_());
    }

    // Packs x (26 bits), z (26 bits) and y (12 bits) into a long, as vanilla does.
    public long m_121878_() {
        return ((long) x & 0x3FFFFFFL) << 38 | ((long) z & 0x3FFFFFFL) << 12 | (long) y & 0xFFFL;
    }

    public BlockPos m_7918_(int dx, int dy, int dz) {
        return dx == 0 && dy == 0 && dz == 0 ? this : new BlockPos(x + dx, y + dy, z + dz);
    }

    public BlockPos m_7494_() {
        return m_5484_(Direction.UP, 1);
    }

    public BlockPos m_6630_(int n) {
        return m_5484_(Direction.UP, n);
    }

    public BlockPos m_7495_() {
        return m_5484_(Direction.DOWN, 1);
    }

    public BlockPos m_6625_(int n) {
        return m_5484_(Direction.DOWN, n);
    }

    public BlockPos m_122012_() {
        return m_5484_(Direction.NORTH, 1);
    }

    public BlockPos m_121945_(Direction d) {
        return m_5484_(d, 1);
    }

    public BlockPos m_5484_(Direction d, int n) {
        return n == 0 ? this : new BlockPos(x + d.m_122429_() * n, y + d.m_122430_() * n, z + d.m_122431_() * n);
    }

    public BlockPos m_7949_() {
        return this;
    }

    // Every position of the box between a and b (inclusive); the same mutable position is handed out each step.
    public static Iterable<BlockPos> m_121940_(BlockPos a, BlockPos b) {
        int minX = Math.min(a.x, b.x), minY = Math.min(a.y, b.y), minZ = Math.min(a.z, b.z);
        int sx = Math.max(a.x, b.x) - minX + 1, sy = Math.max(a.y, b.y) - minY + 1, sz = Math.max(a.z, b.z) - minZ + 1;
        long total = (long) sx * sy * sz;
        return () -> new Iterator<>() {
            private final MutableBlockPos cursor = new MutableBlockPos();
            private long index;

            @Override
            public boolean hasNext() {
                return index < total;
            }

            @Override
            public BlockPos next() {
                if (index >= total) {
                    throw new NoSuchElementException();
                }
                int i = (int) (index % sx);
                int j = (int) (index / sx % sy);
                int k = (int) (index / sx / sy);
                index++;
                return cursor.m_122178_(minX + i, minY + j, minZ + k);
            }
        };
    }

    public static class MutableBlockPos extends BlockPos {
        public MutableBlockPos() {
            this(0, 0, 0);
        }

        public MutableBlockPos(int x, int y, int z) {
            super(x, y, z);
        }

        public MutableBlockPos(double x, double y, double z) {
            this((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
        }

        public MutableBlockPos m_122178_(int x, int y, int z) {
            this.x = x;
            this.y = y;
            this.z = z;
            return this;
        }

        public MutableBlockPos m_142448_(int y) {
            this.y = y;
            return this;
        }

        @Override
        public BlockPos m_7918_(int dx, int dy, int dz) {
            return new BlockPos(x + dx, y + dy, z + dz);
        }

        @Override
        public BlockPos m_5484_(Direction d, int n) {
            return new BlockPos(x + d.m_122429_() * n, y + d.m_122430_() * n, z + d.m_122431_() * n);
        }

        @Override
        public BlockPos m_7949_() {
            return new BlockPos(x, y, z);
        }
    }
}
