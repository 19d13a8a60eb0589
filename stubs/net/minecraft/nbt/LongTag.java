// Stand-in for Minecraft 1.20.1's LongTag: an NBT long.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class LongTag extends NumericTag {
    private final long value;

    private LongTag(long value) {
        this.value = value;
    }

    /**
     * Always new; vanilla caches -128 to 1024.
     */
    public static LongTag of(long value) {
        return new LongTag(value);
    }

    @Override
    public Number number() {
        return value;
    }

    @Override
    public byte m_7060_() {
        return TAG_LONG;
    }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeLong(value);
    }
}
