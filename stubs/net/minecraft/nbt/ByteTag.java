// Stand-in for Minecraft 1.20.1's ByteTag: an NBT byte.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class ByteTag extends NumericTag {
    private final byte value;

    private ByteTag(byte value) {
        this.value = value;
    }

    public static ByteTag of(byte value) {
        // A new tag on each call; vanilla returns one cached tag per byte value.
        return new ByteTag(value);
    }

    @Override
    public Number number() {
        return value;
    }

    @Override
    public byte m_7060_() {
        return TAG_BYTE;
    }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeByte(value);
    }
}
