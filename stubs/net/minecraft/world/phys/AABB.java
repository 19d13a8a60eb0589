// Stand-in for Minecraft 1.20.1's AABB: an axis-aligned box.
package net.minecraft.world.phys;

import java.util.Optional;
import net.minecraft.core.BlockPos;

public class AABB {
    public final double f_82288_;
    public final double f_82289_;
    public final double f_82290_;
    public final double f_82291_;
    public final double f_82292_;
    public final double f_82293_;

    public AABB(double x1, double y1, double z1, double x2, double y2, double z2) {
        this.f_82288_ = Math.min(x1, x2);
        this.f_82289_ = Math.min(y1, y2);
        this.f_82290_ = Math.min(z1, z2);
        this.f_82291_ = Math.max(x1, x2);
        this.f_82292_ = Math.max(y1, y2);
        this.f_82293_ = Math.max(z1, z2);
    }

    public AABB(BlockPos pos) {
        this(pos.m_123341_(), pos.m_123342_(), pos.m_123343_(), pos.m_123341_() + 1, pos.m_123342_() + 1, pos.m_123343_() + 1);
    }

    public AABB(Vec3 a, Vec3 b) {
        this(a.f_82479_, a.f_82480_, a.f_82481_, b.f_82479_, b.f_82480_, b.f_82481_);
    }

    public AABB m_82377_(double x, double y, double z) {
        return new AABB(f_82288_ - x, f_82289_ - y, f_82290_ - z, f_82291_ + x, f_82292_ + y, f_82293_ + z);
    }

    public AABB m_82400_(double amount) {
        return m_82377_(amount, amount, amount);
    }

    public AABB m_82386_(double x, double y, double z) {
        return new AABB(f_82288_ + x, f_82289_ + y, f_82290_ + z, f_82291_ + x, f_82292_ + y, f_82293_ + z);
    }

    public AABB m_82383_(Vec3 v) {
        return m_82386_(v.f_82479_, v.f_82480_, v.f_82481_);
    }

    // Stretches the box in the direction of v (only on the side v points to).
    public AABB m_82369_(Vec3 v) {
        double minX = f_82288_, minY = f_82289_, minZ = f_82290_, maxX = f_82291_, maxY = f_82292_, maxZ = f_82293_;
        if (v.f_82479_ < 0) minX += v.f_82479_; else maxX += v.f_82479_;
        if (v.f_82480_ < 0) minY += v.f_82480_; else maxY += v.f_82480_;
        if (v.f_82481_ < 0) minZ += v.f_82481_; else maxZ += v.f_82481_;
        return new AABB(minX, minY, minZ, maxX, maxY, maxZ);
    }

    public boolean m_82381_(AABB o) {
        return f_82288_ < o.f_82291_ && f_82291_ > o.f_82288_ && f_82289_ < o.f_82292_ && f_82292_ > o.f_82289_
            && f_82290_ < o.f_82293_ && f_82293_ > o.f_82290_;
    }

    public boolean m_82390_(Vec3 v) {
        return v.f_82479_ >= f_82288_ && v.f_82479_ < f_82291_ && v.f_82480_ >= f_82289_ && v.f_82480_ < f_82292_
            && v.f_82481_ >= f_82290_ && v.f_82481_ < f_82293_;
    }

    // Where the segment from -> to enters the box (slab method), if it does.
    public Optional<Vec3> m_82371_(Vec3 from, Vec3 to) {
        double[] min = {f_82288_, f_82289_, f_82290_};
        double[] max = {f_82291_, f_82292_, f_82293_};
        double[] start = {from.f_82479_, from.f_82480_, from.f_82481_};
        double[] delta = {to.f_82479_ - from.f_82479_, to.f_82480_ - from.f_82480_, to.f_82481_ - from.f_82481_};
        double tEnter = 0.0D;
        double tExit = 1.0D;
        for (int axis = 0; axis < 3; axis++) {
            if (Math.abs(delta[axis]) < 1.0E-7D) {
                if (start[axis] < min[axis] || start[axis] > max[axis]) {
                    return Optional.empty();
                }
                continue;
            }
            double t1 = (min[axis] - start[axis]) / delta[axis];
            double t2 = (max[axis] - start[axis]) / delta[axis];
            tEnter = Math.max(tEnter, Math.min(t1, t2));
            tExit = Math.min(tExit, Math.max(t1, t2));
            if (tEnter > tExit) {
                return Optional.empty();
            }
        }
        if (tEnter <= 0.0D) {
            return Optional.empty(); // the segment starts inside: vanilla reports no entry point
        }
        return Optional.of(new Vec3(start[0] + delta[0] * tEnter, start[1] + delta[1] * tEnter, start[2] + delta[2] * tEnter));
    }

    @Override
    public boolean equals(Object o) {
        // Corners are compared with ==, so 0.0 equals -0.0 and a NaN corner never equals itself,
        // unlike Minecraft, which compares each corner with Double.compare.
        return o instanceof AABB b && b.f_82288_ == f_82288_ && b.f_82289_ == f_82289_ && b.f_82290_ == f_82290_
            && b.f_82291_ == f_82291_ && b.f_82292_ == f_82292_ && b.f_82293_ == f_82293_;
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(f_82288_, f_82289_, f_82290_, f_82291_, f_82292_, f_82293_);
    }

    @Override
    public String toString() {
        return "AABB[" + f_82288_ + ", " + f_82289_ + ", " + f_82290_ + "] -> [" + f_82291_ + ", " + f_82292_ + ", " + f_82293_ + "]";
    }
}
