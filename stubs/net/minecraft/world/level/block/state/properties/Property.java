// Stand-in for Minecraft 1.20.1's Property (net.minecraft.world.level.block.state.properties): a named block state property with its possible values.
package net.minecraft.world.level.block.state.properties;

import java.util.Collection;
import java.util.Locale;

public abstract class Property<T extends Comparable<T>> {
    private final String name;
    private final Class<T> valueClass;

    protected Property(String name, Class<T> valueClass) {
        this.name = name;
        this.valueClass = valueClass;
    }

    public String getName() {
        return name;
    }

    public Class<T> getValueClass() {
        return valueClass;
    }

    public abstract Collection<T> m_6908_();

    // The value as written in a state string, e.g. "true", "3", "north".
    public String valueName(Object value) {
        return value instanceof Enum<?> e ? e.name().toLowerCase(Locale.ROOT) : String.valueOf(value);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{name=" + name + ", values=" + m_6908_() + "}";
    }
}
