/*
 * Generates a small roofed well on flat ground, with a vertical shaft that ends in a barrel of
 * kwami essence. Placement passes three gates in order: a seeded per-cell chunk choice, a downward
 * scan for ground, and a flatness test over a 7x7 footprint. Any failed gate returns false and
 * places nothing. On success the biome path picks a Style, and buildWell runs the build steps in a
 * fixed order. All geometry is offset from the surface position, the cell just above the ground
 * found.
 */
package com.beldebex.worldgen;

import com.beldebex.BeldeBex;
import com.mojang.serialization.Codec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.BarrelBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.VineBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

public class KwamiEssenceWellFeature extends Feature<NoneFeatureConfiguration> {
    private static final int FOOTPRINT_RADIUS = 3;
    private static final int SHAFT_DEPTH = 6;
    private static final int CELL_CHUNKS = 16;
    /**
     * CELL_CHUNKS minus this value gives offsets 0..7 inside a 16-chunk cell, so wells in cells
     * adjacent along an axis sit at least 16 - 7 = 9 chunks apart on that axis.
     */
    private static final int SEPARATION_CHUNKS = 8;
    private static final long WELL_SALT = 5428879676017167436L;

    public KwamiEssenceWellFeature(Codec<NoneFeatureConfiguration> codec) {
        super(codec);
    }

    @Override
    public boolean m_142674_(FeaturePlaceContext<NoneFeatureConfiguration> context) {
        WorldGenLevel level = context.m_159774_();
        BlockPos origin = context.m_159777_();

        // Checked first because it needs no block reads; the world seed keeps the choice the same
        // for a given world and cell.
        if (!isChosenWellChunk(level.m_7328_(), origin)) {
            return false;
        }

        BlockPos surface = findSurface(level, origin);
        // The flatness test calls findSurface for every footprint column, so it runs only once the
        // center surface is known.
        if (surface == null || !hasReasonablyFlatFootprint(level, surface)) {
            return false;
        }

        Style style = Style.forBiome(biomePath(level, surface));
        buildWell(level, surface, style, context.m_225041_());
        return true;
    }

    // At most one well per cell of CELL_CHUNKS x CELL_CHUNKS chunks, at a seeded offset within the cell.
    private static boolean isChosenWellChunk(long worldSeed, BlockPos origin) {
        // The arithmetic shift floors negative coordinates, and floorDiv does the same for cells:
        // block x -1 is chunk -1, which falls in cell -1, covering chunks -16 to -1.
        int chunkX = origin.m_123341_() >> 4;
        int chunkZ = origin.m_123343_() >> 4;
        int cellX = Math.floorDiv(chunkX, CELL_CHUNKS);
        int cellZ = Math.floorDiv(chunkZ, CELL_CHUNKS);
        int spread = CELL_CHUNKS - SEPARATION_CHUNKS;
        long seed = mix(worldSeed + WELL_SALT, cellX, cellZ);
        // The low bits give the X offset and bits from 21 upward give the Z offset. For cell (0,0)
        // with offsets 3 and 5, only chunk (3,5) passes.
        int offsetX = Math.floorMod(seed, spread);
        int offsetZ = Math.floorMod(seed >>> 21, spread);
        return chunkX == cellX * CELL_CHUNKS + offsetX && chunkZ == cellZ * CELL_CHUNKS + offsetZ;
    }

    // Combines the cell coordinates into the seed and scrambles the bits (SplitMix64 finalizer).
    private static long mix(long seed, int cellX, int cellZ) {
        // The two different multipliers keep cells (0,1) and (1,0) from starting at the same value
        // before the scramble.
        long value = seed + cellX * 341873128712L + cellZ * 132897987541L;
        value = (value ^ (value >>> 30)) * -4658895280553007687L;
        value = (value ^ (value >>> 27)) * -7723592293110705685L;
        return value ^ (value >>> 31);
    }

    private static BlockPos findSurface(WorldGenLevel level, BlockPos origin) {
        // Scans from 8 above to 24 below the origin, clamped to the build range; an origin at y 64
        // scans y 72 down to 40. The lower bound keeps the shaft floor, which lies 6 below the
        // ground found, at least 3 above the bottom.
        int startY = Math.min(origin.m_123342_() + 8, level.m_151558_() - 1);
        int minY = Math.max(level.m_141937_() + SHAFT_DEPTH + 3, origin.m_123342_() - 24);
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos(origin.m_123341_(), startY, origin.m_123343_());
        for (int y = startY; y >= minY; y--) {
            cursor.m_142448_(y);
            BlockState state = level.m_8055_(cursor);
            // The first block from the top that passes all three state checks counts as ground; no
            // lower ground is considered after it.
            if (!state.m_60795_()
                    && state.m_60819_().m_76178_()
                    && state.m_60783_(level, cursor, Direction.UP)) {
                BlockPos above = cursor.m_7494_();
                // A fluid above the ground rejects the column outright instead of scanning further
                // down.
                if (!level.m_8055_(above).m_60819_().m_76178_()) {
                    return null;
                }
                return above;
            }
        }
        return null;
    }

    private static boolean hasReasonablyFlatFootprint(WorldGenLevel level, BlockPos center) {
        int centerY = center.m_123342_();
        // Covers a 7x7 square minus its four corners, 45 columns. Each search starts at the
        // center's height, and a single column more than 3 off, say 4 higher, fails the whole
        // test.
        for (int x = -FOOTPRINT_RADIUS; x <= FOOTPRINT_RADIUS; x++) {
            for (int z = -FOOTPRINT_RADIUS; z <= FOOTPRINT_RADIUS; z++) {
                if (Math.abs(x) == FOOTPRINT_RADIUS && Math.abs(z) == FOOTPRINT_RADIUS) {
                    continue;
                }
                BlockPos surface = findSurface(level, center.m_7918_(x, 0, z));
                if (surface == null || Math.abs(surface.m_123342_() - centerY) > 3) {
                    return false;
                }
            }
        }
        return true;
    }

    private static void buildWell(WorldGenLevel level, BlockPos surface, Style style, RandomSource random) {
        BlockState main = style.main().m_49966_();
        BlockState accent = style.accent();
        BlockState roof = style.roof();

        // Clearing runs first because the later steps only set blocks and never look at what is
        // already there.
        clearSpace(level, surface);
        buildBase(level, surface, main, accent);
        buildShaft(level, surface, main, random);
        buildPillars(level, surface, main, accent);
        buildRoof(level, surface, main, roof);
        addStyleDetails(level, surface, style);
        // The barrel goes at the shaft's bottom level, the one center cell buildShaft leaves
        // unfilled, between the last fill block and the 3x3 floor.
        placeEssenceBarrel(level, surface.m_6625_(SHAFT_DEPTH), random);
    }

    /**
     * Every non-air block in the 5x5x6 volume, including terrain, leaves and vines, is replaced
     * with air before the later steps build into it.
     */
    private static void clearSpace(WorldGenLevel level, BlockPos surface) {
        for (int y = 0; y <= 5; y++) {
            // Offsets -2..2 match the base, pillars and roof, so style details at offset 3 land
            // outside the cleared area.
            for (int x = -2; x <= 2; x++) {
                for (int z = -2; z <= 2; z++) {
                    BlockPos pos = surface.m_7918_(x, y, z);
                    BlockState state = level.m_8055_(pos);
                    if (!state.m_60795_()) {
                        level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 2);
                    }
                }
            }
        }
    }

    private static void buildBase(WorldGenLevel level, BlockPos surface, BlockState main, BlockState accent) {
        for (int x = -2; x <= 2; x++) {
            for (int z = -2; z <= 2; z++) {
                // Both rings get the floor at surface - 1 and the top at the surface, while the
                // center (0,0) is skipped for buildShaft. Only the four outer corners get the
                // accent on top, where the pillars rise.
                boolean outerRing = Math.abs(x) == 2 || Math.abs(z) == 2;
                boolean shaftWall = Math.abs(x) == 1 || Math.abs(z) == 1;
                BlockPos floor = surface.m_7918_(x, -1, z);
                BlockPos top = surface.m_7918_(x, 0, z);
                if (outerRing) {
                    level.m_7731_(floor, main, 2);
                    level.m_7731_(top, Math.abs(x) == 2 && Math.abs(z) == 2 ? accent : main, 2);
                } else if (shaftWall) {
                    level.m_7731_(floor, main, 2);
                    level.m_7731_(top, main, 2);
                }
            }
        }
    }

    private static void buildShaft(WorldGenLevel level, BlockPos surface, BlockState main, RandomSource random) {
        // With SHAFT_DEPTH 6 this walls 7 levels on the four side neighbours. The center is filled
        // on the top 6 only, leaving the bottom level for the barrel.
        for (int y = 0; y <= SHAFT_DEPTH; y++) {
            BlockPos center = surface.m_6625_(y);
            for (Direction direction : Direction.Plane.HORIZONTAL) {
                level.m_7731_(center.m_121945_(direction), main, 2);
            }
            if (y < SHAFT_DEPTH) {
                level.m_7731_(center, Blocks.f_49990_.m_49966_(), 2);
            }
        }

        // The 3x3 floor sits one level below the barrel and closes the shaft underneath.
        BlockPos floor = surface.m_6625_(SHAFT_DEPTH + 1);
        for (int x = -1; x <= 1; x++) {
            for (int z = -1; z <= 1; z++) {
                level.m_7731_(floor.m_7918_(x, 0, z), main, 2);
            }
        }

        // On a true coin flip, one neighbour of the shaft center, one level above the barrel, is
        // replaced with a different block.
        if (random.m_188499_()) {
            level.m_7731_(surface.m_6625_(SHAFT_DEPTH - 1).m_122012_(), Blocks.f_50386_.m_49966_(), 2);
        }
    }

    private static void buildPillars(WorldGenLevel level, BlockPos surface, BlockState main, BlockState accent) {
        // Pillars stand on the accent-topped base corners, repeat the accent in their middle block
        // and end just below the roof layer at height 4.
        int[][] corners = {{-2, -2}, {-2, 2}, {2, -2}, {2, 2}};
        for (int[] corner : corners) {
            for (int y = 1; y <= 3; y++) {
                level.m_7731_(surface.m_7918_(corner[0], y, corner[1]), y == 2 ? accent : main, 2);
            }
        }
    }

    private static void buildRoof(WorldGenLevel level, BlockPos surface, BlockState main, BlockState roof) {
        for (int x = -2; x <= 2; x++) {
            for (int z = -2; z <= 2; z++) {
                // Every cell of the 5x5 layer is either on the edge or in the inner 3x3, so the
                // whole layer is set: main on the edge ring and the roof block inside.
                boolean edge = Math.abs(x) == 2 || Math.abs(z) == 2;
                boolean center = Math.abs(x) <= 1 && Math.abs(z) <= 1;
                if (edge || center) {
                    level.m_7731_(surface.m_7918_(x, 4, z), edge ? main : roof, 2);
                }
            }
        }
        level.m_7731_(surface.m_7918_(0, 5, 0), roof, 2);
    }

    private static void addStyleDetails(WorldGenLevel level, BlockPos surface, Style style) {
        // Most details sit at offset 3, on footprint columns that were checked for flatness but
        // not cleared, so they replace whatever stands there.
        switch (style) {
            case JUNGLE -> {
                level.m_7731_(surface.m_7918_(-3, 1, 0), Blocks.f_50053_.m_49966_(), 2);
                level.m_7731_(surface.m_7918_(3, 1, 0), Blocks.f_50191_.m_49966_().m_61124_(VineBlock.f_57837_, true), 2);
                level.m_7731_(surface.m_7918_(0, 1, -3), Blocks.f_152543_.m_49966_(), 2);
            }
            case DESERT -> {
                level.m_7731_(surface.m_7918_(-3, 0, 1), Blocks.f_50036_.m_49966_(), 2);
                level.m_7731_(surface.m_7918_(3, 0, -1), Blocks.f_50471_.m_49966_(), 2);
            }
            case FROST -> {
                // These flank the center cap at height 5, resting on the roof layer.
                level.m_7731_(surface.m_7918_(-1, 5, 0), Blocks.f_50127_.m_49966_(), 2);
                level.m_7731_(surface.m_7918_(1, 5, 0), Blocks.f_50568_.m_49966_(), 2);
            }
            case SWAMP -> {
                level.m_7731_(surface.m_7918_(-3, 0, 0), Blocks.f_152543_.m_49966_(), 2);
                level.m_7731_(surface.m_7918_(3, 1, 0), Blocks.f_50191_.m_49966_().m_61124_(VineBlock.f_57837_, true), 2);
            }
            case BADLANDS -> {
                level.m_7731_(surface.m_7918_(-3, 0, 0), Blocks.f_50288_.m_49966_(), 2);
                level.m_7731_(surface.m_7918_(3, 0, 0), Blocks.f_50291_.m_49966_(), 2);
            }
            // DEFAULT places one state on the center at height 3, directly under the roof, with
            // its LanternBlock property set true.
            case DEFAULT -> level.m_7731_(surface.m_7918_(0, 3, 0), Blocks.f_50681_.m_49966_().m_61124_(LanternBlock.f_153459_, true), 2);
        }
    }

    private static void placeEssenceBarrel(WorldGenLevel level, BlockPos pos, RandomSource random) {
        level.m_7731_(pos, Blocks.f_50618_.m_49966_().m_61124_(BarrelBlock.f_49042_, Direction.UP), 2);
        BlockEntity blockEntity = level.m_7702_(pos);
        // Items go in only when the position holds a Container block entity; otherwise the barrel
        // stays empty.
        if (blockEntity instanceof Container container) {
            // One plus a draw below 3 gives 1 to 3 essence, which goes into one random slot within
            // the container's size before the container is marked changed.
            ItemStack essence = new ItemStack(BeldeBex.KWAMI_ESSENCE.get(), 1 + random.m_188503_(3));
            container.m_6836_(random.m_188503_(container.m_6643_()), essence);
            container.m_6596_();
        }
    }

    private static String biomePath(WorldGenLevel level, BlockPos pos) {
        // A biome with no key yields an empty path, which matches no keyword in forBiome and so
        // gives DEFAULT.
        return level.m_204166_(pos).m_203543_()
                .map(key -> key.m_135782_().m_135815_())
                .orElse("");
    }

    private enum Style {
        /**
         * main is kept as a Block and turned into its default state in buildWell, while accent and
         * roof are stored as ready states.
         */
        JUNGLE(Blocks.f_50743_, Blocks.f_50079_.m_49966_(), Blocks.f_50053_.m_49966_()),
        DESERT(Blocks.f_50062_, Blocks.f_50064_.m_49966_(), Blocks.f_50471_.m_49966_()),
        FROST(Blocks.f_50354_, Blocks.f_50741_.m_49966_(), Blocks.f_50127_.m_49966_()),
        SWAMP(Blocks.f_220844_, Blocks.f_220865_.m_49966_(), Blocks.f_152544_.m_49966_()),
        BADLANDS(Blocks.f_50394_, Blocks.f_50288_.m_49966_(), Blocks.f_50394_.m_49966_()),
        DEFAULT(Blocks.f_50222_, Blocks.f_50705_.m_49966_(), Blocks.f_50222_.m_49966_());

        private final Block main;
        private final BlockState accent;
        private final BlockState roof;

        Style(Block main, BlockState accent, BlockState roof) {
            this.main = main;
            this.accent = accent;
            this.roof = roof;
        }

        private Block main() {
            return main;
        }

        private BlockState accent() {
            return accent;
        }

        private BlockState roof() {
            return roof;
        }

        private static Style forBiome(String biomePath) {
            // Tests run in order and the first match wins, so a path such as "snowy_beach" becomes
            // DESERT because beach is tested before snow.
            if (biomePath.contains("jungle") || biomePath.contains("bamboo")) {
                return JUNGLE;
            }
            if (biomePath.contains("desert") || biomePath.contains("beach")) {
                return DESERT;
            }
            if (biomePath.contains("snow")
                    || biomePath.contains("frozen")
                    || biomePath.contains("ice")
                    || biomePath.contains("grove") && !biomePath.contains("mangrove")
                    || biomePath.contains("taiga")) {
                return FROST;
            }
            if (biomePath.contains("swamp") || biomePath.contains("mangrove")) {
                return SWAMP;
            }
            if (biomePath.contains("badlands") || biomePath.contains("mesa")) {
                return BADLANDS;
            }
            return DEFAULT;
        }
    }
}
