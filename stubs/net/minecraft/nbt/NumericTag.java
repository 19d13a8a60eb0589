// Stand-in for Minecraft 1.20.1's NumericTag: the common base of the number tags.
package net.minecraft.nbt;

public abstract class NumericTag implements Tag {
    public abstract Number number();

    public byte asByte() {
        return number().byteValue();
    }

    public short asShort() {
        return number().shortValue();
    }

    public int asInt() {
        return number().intValue();
    }

    public long asLong() {
        return number().longValue();
    }

    public float asFloat() {
        return number().floatValue();
    }

    public double asDouble() {
        return number().doubleValue();
    }

    @Override
    public Tag m_6426_() {
        return this;
    }

    @Override
    public String m_7916_() {
        return number().toString();
    }

    @Override
    public boolean equals(Object o) {
        // Compares boxed values, so a NaN equals a NaN and 0.0 differs from -0.0. Minecraft's
        // double and float tags compare their primitive values with ==.
        return o != null && o.getClass() == getClass() && number().equals(((NumericTag) o).number());
    }

    @Override
    public int hashCode() {
        return number().hashCode();
    }

    @Override
    public String toString() {
        String suffix = switch (m_7060_()) {
            case TAG_BYTE -> "b";
            case TAG_SHORT -> "s";
            case TAG_LONG -> "L";
            case TAG_FLOAT -> "f";
            case TAG_DOUBLE -> "d";
            default -> "";
        };
        return number() + suffix;
    }
}
