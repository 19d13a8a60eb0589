// Stand-in for Minecraft 1.20.1's BlockState (net.minecraft.world.level.block.state): a block with real property values; one object per combination.
package net.minecraft.world.level.block.state;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.StringJoiner;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.registries.ForgeRegistries;

public class BlockState {
    private final Block owner;
    private final Map<Property<?>, Comparable<?>> values;
    private final StateDefinition<Block, BlockState> definition;

    public BlockState(Block owner, Map<Property<?>, Comparable<?>> values, StateDefinition<Block, BlockState> definition) {
        this.owner = owner;
        this.values = values;
        this.definition = definition;
    }

    public Block m_60734_() {
        return owner;
    }

    public boolean m_60713_(Block block) {
        return owner == block;
    }

    public boolean m_204336_(TagKey<Block> tag) {
        return tag.contains(ForgeRegistries.BLOCKS.getKey(owner));
    }

    public boolean m_60795_() {
        return owner.isAir();
    }

    public boolean m_247087_() {
        return owner.isReplaceable();
    }

    public FluidState m_60819_() {
        return owner.fluidState(this);
    }

    public float m_60800_(BlockGetter level, BlockPos pos) {
        return owner.destroyTime();
    }

    public VoxelShape m_60812_(BlockGetter level, BlockPos pos) {
        return owner.collisionShape(this);
    }

    public VoxelShape outlineShape() {
        return owner.outlineShape(this);
    }

    // A face is sturdy when the block's collision shape is the full cube.
    public boolean m_60783_(BlockGetter level, BlockPos pos, Direction face) {
        // Ignores the face, level and position and compares the collision shape with FULL_CUBE by
        // identity, unlike Minecraft, which checks that the given face of the block's support
        // shape is full.
        return owner.collisionShape(this) == Block.FULL_CUBE;
    }

    public InteractionResult m_60664_(Level level, Player player, InteractionHand hand, BlockHitResult hit) {
        return owner.m_6227_(this, level, hit.m_82425_(), player, hand, hit);
    }

    public Map<Property<?>, Comparable<?>> getValues() {
        return values;
    }

    public <T extends Comparable<T>> T getValue(Property<T> property) {
        Comparable<?> value = values.get(property);
        if (value == null) {
            throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + owner);
        }
        return property.getValueClass().cast(value);
    }

    public <T extends Comparable<T>, V extends T> BlockState m_61124_(Property<T> property, V value) {
        if (!values.containsKey(property)) {
            throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + owner);
        }
        if (!property.m_6908_().contains(value)) {
            throw new IllegalArgumentException("Cannot set property " + property + " to " + value + " on " + owner);
        }
        if (value.equals(values.get(property))) {
            return this;
        }
        Map<Property<?>, Comparable<?>> changed = new LinkedHashMap<>(values);
        changed.put(property, value);
        return definition.stateWith(changed);
    }

    @Override
    public String toString() {
        ResourceLocation id = ForgeRegistries.BLOCKS.getKey(owner);
        String name = id != null ? id.toString() : owner.toString();
        if (values.isEmpty()) {
            return name;
        }
        StringJoiner joiner = new StringJoiner(",", "[", "]");
        values.forEach((property, value) -> joiner.add(property.getName() + "=" + property.valueName(value)));
        return name + joiner;
    }
}
