// Stand-in for Minecraft 1.20.1's BooleanOp: a boolean function of "inside the first shape" and "inside the second".
package net.minecraft.world.phys.shapes;

public interface BooleanOp {
    /**
     * Only AND here; vanilla defines all sixteen operations.
     */
    BooleanOp f_82689_ = (a, b) -> a && b;

    boolean apply(boolean first, boolean second);
}
