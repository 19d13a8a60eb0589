// Stand-in for Minecraft 1.20.1's Shapes: shape factories and the join test.
package net.minecraft.world.phys.shapes;

import java.util.List;
import java.util.TreeSet;
import net.minecraft.world.phys.AABB;

public class Shapes {
    private static final VoxelShape EMPTY = new VoxelShape(List.of());
    private static final VoxelShape BLOCK = new VoxelShape(List.of(new AABB(0, 0, 0, 1, 1, 1)));

    public static VoxelShape empty() {
        return EMPTY;
    }

    public static VoxelShape block() {
        return BLOCK;
    }

    public static VoxelShape m_83064_(AABB box) {
        boolean flat = box.f_82291_ - box.f_82288_ < 1.0E-7D || box.f_82292_ - box.f_82289_ < 1.0E-7D
            || box.f_82293_ - box.f_82290_ < 1.0E-7D;
        return flat ? EMPTY : new VoxelShape(List.of(box));
    }

    // Whether op(inside a, inside b) holds anywhere: each cell between the boxes' planes is tested at its centre.
    public static boolean m_83157_(VoxelShape a, VoxelShape b, BooleanOp op) {
        if (op.apply(false, false)) {
            throw new IllegalArgumentException("The operation must not be true outside both shapes");
        }
        double[] xs = planes(a, b, 0), ys = planes(a, b, 1), zs = planes(a, b, 2);
        for (int i = 0; i + 1 < xs.length; i++) {
            for (int j = 0; j + 1 < ys.length; j++) {
                for (int k = 0; k + 1 < zs.length; k++) {
                    double x = (xs[i] + xs[i + 1]) / 2, y = (ys[j] + ys[j + 1]) / 2, z = (zs[k] + zs[k + 1]) / 2;
                    if (op.apply(a.contains(x, y, z), b.contains(x, y, z))) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private static double[] planes(VoxelShape a, VoxelShape b, int axis) {
        TreeSet<Double> set = new TreeSet<>();
        for (VoxelShape shape : List.of(a, b)) {
            for (AABB box : shape.boxes()) {
                set.add(axis == 0 ? box.f_82288_ : axis == 1 ? box.f_82289_ : box.f_82290_);
                set.add(axis == 0 ? box.f_82291_ : axis == 1 ? box.f_82292_ : box.f_82293_);
            }
        }
        return set.stream().mapToDouble(Double::doubleValue).toArray();
    }
}
