// Stand-in for Minecraft 1.20.1's byte, int and long array tags (one class; the type id tells them apart).
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.lang.reflect.Array;
import java.util.Objects;

public class ArrayTag implements Tag {
    private final byte id;
    private final Object array;

    public ArrayTag(byte[] values) {
        this(TAG_BYTE_ARRAY, values);
    }

    public ArrayTag(int[] values) {
        this(TAG_INT_ARRAY, values);
    }

    public ArrayTag(long[] values) {
        this(TAG_LONG_ARRAY, values);
    }

    private ArrayTag(int id, Object array) {
        this.id = (byte) id;
        this.array = array;
    }

    public Object array() {
        return array;
    }

    @Override
    public byte m_7060_() {
        return id;
    }

    @Override
    public Tag m_6426_() {
        return new ArrayTag(id, copyOf(array));
    }

    private static Object copyOf(Object array) {
        int n = Array.getLength(array);
        Object copy = Array.newInstance(array.getClass().getComponentType(), n);
        System.arraycopy(array, 0, copy, 0, n);
        return copy;
    }

    @Override
    public String m_7916_() {
        return toString();
    }

    @Override
    public void write(DataOutput out) throws IOException {
        int n = Array.getLength(array);
        out.writeInt(n);
        for (int i = 0; i < n; i++) {
            switch (id) {
                case TAG_BYTE_ARRAY -> out.writeByte(((byte[]) array)[i]);
                case TAG_INT_ARRAY -> out.writeInt(((int[]) array)[i]);
                default -> out.writeLong(((long[]) array)[i]);
            }
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ArrayTag other && id == other.id && Objects.deepEquals(array, other.array);
    }

    @Override
    public int hashCode() {
        return java.util.Arrays.deepHashCode(new Object[]{array});
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder(id == TAG_BYTE_ARRAY ? "[B;" : id == TAG_INT_ARRAY ? "[I;" : "[L;");
        for (int i = 0; i < Array.getLength(array); i++) {
            // Elements carry no suffix here; vanilla's text ends each byte and long element with B
            // or L, as in [B;1B,2B].
            b.append(i > 0 ? "," : "").append(Array.get(array, i));
        }
        return b.append(']').toString();
    }
}
