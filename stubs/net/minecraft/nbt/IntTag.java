// Stand-in for Minecraft 1.20.1's IntTag: an NBT int.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class IntTag extends NumericTag {
    private final int value;

    private IntTag(int value) {
        this.value = value;
    }

    /**
     * Always new; vanilla caches -128 to 1024.
     */
    public static IntTag of(int value) {
        return new IntTag(value);
    }

    @Override
    public Number number() {
        return value;
    }

    @Override
    public byte m_7060_() {
        return TAG_INT;
    }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeInt(value);
    }
}
