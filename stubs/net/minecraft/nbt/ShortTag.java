// Stand-in for Minecraft 1.20.1's ShortTag: an NBT short.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class ShortTag extends NumericTag {
    private final short value;

    private ShortTag(short value) {
        this.value = value;
    }

    /**
     * Always new; vanilla caches -128 to 1024.
     */
    public static ShortTag of(short value) {
        return new ShortTag(value);
    }

    @Override
    public Number number() {
        return value;
    }

    @Override
    public byte m_7060_() {
        return TAG_SHORT;
    }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeShort(value);
    }
}
