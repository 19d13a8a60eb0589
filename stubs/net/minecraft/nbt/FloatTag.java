// Stand-in for Minecraft 1.20.1's FloatTag: an NBT float.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class FloatTag extends NumericTag {
    private final float value;

    private FloatTag(float value) {
        this.value = value;
    }

    public static FloatTag m_128566_(float value) {
        return new FloatTag(value);
    }

    @Override
    public Number number() {
        return value;
    }

    @Override
    public byte m_7060_() {
        return TAG_FLOAT;
    }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeFloat(value);
    }
}
