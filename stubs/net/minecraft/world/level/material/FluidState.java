// Stand-in for Minecraft 1.20.1's FluidState (net.minecraft.world.level.material): the fluid a block state holds (none, or a water source).
package net.minecraft.world.level.material;

public final class FluidState {
    public static final FluidState EMPTY = new FluidState("empty", true);
    public static final FluidState WATER_SOURCE = new FluidState("water", false);

    private final String name;
    private final boolean empty;

    private FluidState(String name, boolean empty) {
        this.name = name;
        this.empty = empty;
    }

    public boolean m_76178_() {
        return empty;
    }

    @Override
    public String toString() {
        return name;
    }
}
