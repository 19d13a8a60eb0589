// Stand-in for Minecraft 1.20.1's VoxelShape: a shape made of boxes (block-local coordinates).
package net.minecraft.world.phys.shapes;

import java.util.List;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;

public class VoxelShape {
    private final List<AABB> boxes;

    public VoxelShape(List<AABB> boxes) {
        this.boxes = List.copyOf(boxes);
    }

    public List<AABB> boxes() {
        return boxes;
    }

    public boolean m_83281_() {
        return boxes.isEmpty();
    }

    public boolean contains(double x, double y, double z) {
        for (AABB b : boxes) {
            if (x >= b.f_82288_ && x < b.f_82291_ && y >= b.f_82289_ && y < b.f_82292_ && z >= b.f_82290_ && z < b.f_82293_) {
                return true;
            }
        }
        return false;
    }

    // The highest coordinate along the axis; negative infinity for an empty shape, as vanilla.
    public double m_83297_(Direction.Axis axis) {
        double max = Double.NEGATIVE_INFINITY;
        for (AABB b : boxes) {
            max = Math.max(max, axis == Direction.Axis.X ? b.f_82291_ : axis == Direction.Axis.Y ? b.f_82292_ : b.f_82293_);
        }
        return max;
    }

    @Override
    public String toString() {
        return "VoxelShape" + boxes;
    }
}
