// Stand-in for Minecraft 1.20.1's BlockGetter (net.minecraft.world.level): reading blocks and block entities, and a ray clip against block shapes.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public interface BlockGetter {
    BlockState m_8055_(BlockPos pos);

    BlockEntity m_7702_(BlockPos pos);

    // Walks the blocks the ray passes through, in order, and returns the first face hit on the context's shapes.
    default BlockHitResult m_45547_(ClipContext context) {
        Vec3 from = context.getFrom();
        Vec3 to = context.getTo();
        double dx = to.f_82479_ - from.f_82479_;
        double dy = to.f_82480_ - from.f_82480_;
        double dz = to.f_82481_ - from.f_82481_;
        if (dx != 0 || dy != 0 || dz != 0) {
            int x = (int) Math.floor(from.f_82479_);
            int y = (int) Math.floor(from.f_82480_);
            int z = (int) Math.floor(from.f_82481_);
            int endX = (int) Math.floor(to.f_82479_);
            int endY = (int) Math.floor(to.f_82480_);
            int endZ = (int) Math.floor(to.f_82481_);
            int stepX = (int) Math.signum(dx);
            int stepY = (int) Math.signum(dy);
            int stepZ = (int) Math.signum(dz);
            double deltaX = stepX == 0 ? Double.MAX_VALUE : Math.abs(1.0D / dx);
            double deltaY = stepY == 0 ? Double.MAX_VALUE : Math.abs(1.0D / dy);
            double deltaZ = stepZ == 0 ? Double.MAX_VALUE : Math.abs(1.0D / dz);
            double maxX = stepX == 0 ? Double.MAX_VALUE : deltaX * (stepX > 0 ? x + 1 - from.f_82479_ : from.f_82479_ - x);
            double maxY = stepY == 0 ? Double.MAX_VALUE : deltaY * (stepY > 0 ? y + 1 - from.f_82480_ : from.f_82480_ - y);
            double maxZ = stepZ == 0 ? Double.MAX_VALUE : deltaZ * (stepZ > 0 ? z + 1 - from.f_82481_ : from.f_82481_ - z);
            int steps = Math.abs(endX - x) + Math.abs(endY - y) + Math.abs(endZ - z);
            for (int i = 0; i <= steps; i++) {
                BlockHitResult hit = clipBlock(context, new BlockPos(x, y, z), from, to);
                if (hit != null) {
                    return hit;
                }
                if (maxX < maxY && maxX < maxZ) {
                    x += stepX;
                    maxX += deltaX;
                } else if (maxY < maxZ) {
                    y += stepY;
                    maxY += deltaY;
                } else {
                    z += stepZ;
                    maxZ += deltaZ;
                }
            }
        }
        return BlockHitResult.miss(to, nearestDirection(-dx, -dy, -dz), BlockPos.m_274446_(to));
    }

    // The nearest hit of the ray on the block's shape (and its fluid when the context includes fluids), or null.
    private BlockHitResult clipBlock(ClipContext context, BlockPos pos, Vec3 from, Vec3 to) {
        BlockState state = m_8055_(pos);
        BlockHitResult best = null;
        double bestDistance = Double.MAX_VALUE;
        // Vanilla clips the block shape through clipWithInteractionOverride, so a block's
        // interaction shape can take over the hit, and clips the fluid separately, keeping the
        // nearer hit; here both are boxes in one list.
        java.util.List<AABB> boxes = new java.util.ArrayList<>(context.blockShape(state, this, pos).boxes());
        if (context.includesFluid(state)) {
            // Vanilla uses the fluid state's own shape, whose top follows the fluid's height; here
            // any fluid fills the whole block.
            boxes.add(new AABB(0.0D, 0.0D, 0.0D, 1.0D, 1.0D, 1.0D));
        }
        for (AABB local : boxes) {
            AABB box = local.m_82386_(pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
            Vec3 point = box.m_82371_(from, to).orElse(null);
            if (point != null && point.m_82557_(from) < bestDistance) {
                bestDistance = point.m_82557_(from);
                best = new BlockHitResult(point, faceOf(box, point, to.m_82546_(from)), pos, false);
            }
        }
        return best;
    }

    // The face the ray enters through: of the faces turned against the ray, the one the point lies on.
    private static Direction faceOf(AABB box, Vec3 point, Vec3 ray) {
        Direction face = null;
        double nearest = Double.MAX_VALUE;
        if (ray.f_82479_ != 0) {
            double d = ray.f_82479_ > 0 ? Math.abs(point.f_82479_ - box.f_82288_) : Math.abs(point.f_82479_ - box.f_82291_);
            face = ray.f_82479_ > 0 ? Direction.WEST : Direction.EAST;
            nearest = d;
        }
        if (ray.f_82480_ != 0) {
            double d = ray.f_82480_ > 0 ? Math.abs(point.f_82480_ - box.f_82289_) : Math.abs(point.f_82480_ - box.f_82292_);
            if (d < nearest) {
                face = ray.f_82480_ > 0 ? Direction.DOWN : Direction.UP;
                nearest = d;
            }
        }
        if (ray.f_82481_ != 0) {
            double d = ray.f_82481_ > 0 ? Math.abs(point.f_82481_ - box.f_82290_) : Math.abs(point.f_82481_ - box.f_82293_);
            if (d < nearest) {
                face = ray.f_82481_ > 0 ? Direction.NORTH : Direction.SOUTH;
            }
        }
        return face;
    }

    static Direction nearestDirection(double x, double y, double z) {
        double ax = Math.abs(x), ay = Math.abs(y), az = Math.abs(z);
        if (ax >= ay && ax >= az) {
            return x >= 0 ? Direction.EAST : Direction.WEST;
        }
        if (ay >= az) {
            return y >= 0 ? Direction.UP : Direction.DOWN;
        }
        return z >= 0 ? Direction.SOUTH : Direction.NORTH;
    }
}
