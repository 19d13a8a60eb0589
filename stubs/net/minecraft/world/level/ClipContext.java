// Stand-in for Minecraft 1.20.1's ClipContext (net.minecraft.world.level): a ray from one point to another, with which block shapes and fluids stop it.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

public class ClipContext {
    private final Vec3 from;
    private final Vec3 to;
    private final Block block;
    private final Fluid fluid;
    private final Entity entity;

    public ClipContext(Vec3 from, Vec3 to, Block block, Fluid fluid, Entity entity) {
        this.from = from;
        this.to = to;
        this.block = block;
        this.fluid = fluid;
        this.entity = entity;
    }

    public Vec3 getFrom() {
        return from;
    }

    public Vec3 getTo() {
        return to;
    }

    public Entity getEntity() {
        return entity;
    }

    public VoxelShape blockShape(BlockState state, BlockGetter level, BlockPos pos) {
        // Vanilla gives the shape a collision context built from the entity, which shapes such as
        // scaffolding depend on; here the entity is ignored.
        return block == Block.COLLIDER ? state.m_60812_(level, pos) : state.outlineShape();
    }

    public boolean includesFluid(BlockState state) {
        return fluid == Fluid.ANY && !state.m_60819_().m_76178_();
    }

    public enum Block {
        COLLIDER,
        OUTLINE
    }

    public enum Fluid {
        NONE,
        ANY
    }
}
