// Stand-in for Minecraft 1.20.1's StateDefinition (net.minecraft.world.level.block.state): a block's properties by name and its canonical states.
package net.minecraft.world.level.block.state;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiFunction;
import net.minecraft.world.level.block.state.properties.Property;

public class StateDefinition<O, S> {
    private final O owner;
    private final Map<String, Property<?>> properties;
    private final BiFunction<O, Map<Property<?>, Comparable<?>>, S> factory;
    // One state object per combination of values, made on first request, so states compare by identity.
    private final Map<Map<Property<?>, Comparable<?>>, S> states = new HashMap<>();

    private StateDefinition(O owner, Map<String, Property<?>> properties, BiFunction<O, Map<Property<?>, Comparable<?>>, S> factory) {
        this.owner = owner;
        this.properties = Collections.unmodifiableMap(new LinkedHashMap<>(properties));
        this.factory = factory;
    }

    public Property<?> m_61081_(String name) {
        return properties.get(name);
    }

    public Collection<Property<?>> getProperties() {
        return properties.values();
    }

    public O getOwner() {
        return owner;
    }

    public S stateWith(Map<Property<?>, Comparable<?>> values) {
        Map<Property<?>, Comparable<?>> key = Collections.unmodifiableMap(new LinkedHashMap<>(values));
        // States are built on demand here, unlike Minecraft, which builds every combination of
        // values when the definition is created.
        return states.computeIfAbsent(key, k -> factory.apply(owner, k));
    }

    // The state where every property has its first possible value.
    public S any() {
        Map<Property<?>, Comparable<?>> values = new LinkedHashMap<>();
        for (Property<?> property : properties.values()) {
            values.put(property, property.m_6908_().iterator().next());
        }
        return stateWith(values);
    }

    public static class Builder<O, S> {
        private final O owner;
        private final Map<String, Property<?>> properties = new LinkedHashMap<>();

        public Builder(O owner) {
            this.owner = owner;
        }

        public Builder<O, S> add(Property<?>... added) {
            for (Property<?> property : added) {
                // Only duplicate names are rejected, unlike Minecraft, which also rejects badly
                // formed property names and properties with fewer than two values.
                if (properties.containsKey(property.getName())) {
                    throw new IllegalArgumentException(owner + " has property " + property.getName() + " twice");
                }
                properties.put(property.getName(), property);
            }
            return this;
        }

        public StateDefinition<O, S> create(BiFunction<O, Map<Property<?>, Comparable<?>>, S> factory) {
            return new StateDefinition<>(owner, properties, factory);
        }
    }
}
