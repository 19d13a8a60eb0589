// Stand-in for Minecraft 1.20.1's CompoundTag: named NBT values; getters give defaults for missing or mistyped keys.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class CompoundTag implements Tag {
    /**
     * Keys keep insertion order here, and write and toString follow it; vanilla's map has no set
     * order.
     */
    private final Map<String, Tag> tags = new LinkedHashMap<>();

    @Override
    public byte m_7060_() {
        return TAG_COMPOUND;
    }

    @Override
    public CompoundTag m_6426_() {
        CompoundTag copy = new CompoundTag();
        tags.forEach((key, tag) -> copy.tags.put(key, tag.m_6426_()));
        return copy;
    }

    @Override
    public String m_7916_() {
        return toString();
    }

    public Set<String> m_128431_() {
        return tags.keySet();
    }

    public int size() {
        return tags.size();
    }

    public boolean isEmpty() {
        return tags.isEmpty();
    }

    public Tag m_128365_(String key, Tag tag) {
        if (tag == null) {
            throw new NullPointerException("Null tag for key " + key);
        }
        return tags.put(key, tag);
    }

    public void putByte(String key, byte value) {
        tags.put(key, ByteTag.of(value));
    }

    public void m_128405_(String key, int value) {
        tags.put(key, IntTag.of(value));
    }

    public void m_128356_(String key, long value) {
        tags.put(key, LongTag.of(value));
    }

    public void m_128350_(String key, float value) {
        tags.put(key, FloatTag.m_128566_(value));
    }

    public void m_128347_(String key, double value) {
        tags.put(key, DoubleTag.of(value));
    }

    public void m_128359_(String key, String value) {
        tags.put(key, StringTag.of(value));
    }

    public void m_128379_(String key, boolean value) {
        tags.put(key, ByteTag.of((byte) (value ? 1 : 0)));
    }

    public void m_128362_(String key, UUID id) {
        long most = id.getMostSignificantBits();
        long least = id.getLeastSignificantBits();
        tags.put(key, new ArrayTag(new int[]{(int) (most >> 32), (int) most, (int) (least >> 32), (int) least}));
    }

    public boolean m_128403_(String key) {
        return tags.get(key) instanceof ArrayTag array && array.array() instanceof int[] ints && ints.length == 4;
    }

    public UUID m_128342_(String key) {
        if (!m_128403_(key)) {
            throw new IllegalArgumentException("Expected UUID-Tag to be of length 4 under " + key);
        }
        int[] v = (int[]) ((ArrayTag) tags.get(key)).array();
        return new UUID((long) v[0] << 32 | v[1] & 0xFFFFFFFFL, (long) v[2] << 32 | v[3] & 0xFFFFFFFFL);
    }

    public Tag m_128423_(String key) {
        return tags.get(key);
    }

    public byte m_128435_(String key) {
        Tag tag = tags.get(key);
        return tag == null ? TAG_END : tag.m_7060_();
    }

    public boolean m_128441_(String key) {
        return tags.containsKey(key);
    }

    public boolean m_128425_(String key, int type) {
        int actual = m_128435_(key);
        if (actual == type) {
            return true;
        }
        return type == TAG_ANY_NUMERIC && actual >= TAG_BYTE && actual <= TAG_DOUBLE;
    }

    private NumericTag number(String key) {
        return m_128425_(key, TAG_ANY_NUMERIC) ? (NumericTag) tags.get(key) : null;
    }

    public byte getByte(String key) {
        NumericTag n = number(key);
        return n == null ? 0 : n.asByte();
    }

    public int m_128451_(String key) {
        NumericTag n = number(key);
        return n == null ? 0 : n.asInt();
    }

    public long m_128454_(String key) {
        NumericTag n = number(key);
        return n == null ? 0L : n.asLong();
    }

    public float m_128457_(String key) {
        NumericTag n = number(key);
        return n == null ? 0.0F : n.asFloat();
    }

    public double m_128459_(String key) {
        NumericTag n = number(key);
        return n == null ? 0.0D : n.asDouble();
    }

    public boolean m_128471_(String key) {
        return getByte(key) != 0;
    }

    public String m_128461_(String key) {
        return m_128425_(key, TAG_STRING) ? tags.get(key).m_7916_() : "";
    }

    public CompoundTag m_128469_(String key) {
        return m_128425_(key, TAG_COMPOUND) ? (CompoundTag) tags.get(key) : new CompoundTag();
    }

    public ListTag m_128437_(String key, int elementType) {
        if (m_128425_(key, TAG_LIST)) {
            ListTag list = (ListTag) tags.get(key);
            if (list.isEmpty() || list.elementType() == elementType) {
                return list;
            }
        }
        return new ListTag();
    }

    public void m_128473_(String key) {
        tags.remove(key);
    }

    // Copies every key of other into this one; compounds under the same key are merged deeply.
    public CompoundTag m_128391_(CompoundTag other) {
        for (Map.Entry<String, Tag> e : other.tags.entrySet()) {
            Tag value = e.getValue();
            if (value instanceof CompoundTag sub && tags.get(e.getKey()) instanceof CompoundTag mine) {
                mine.m_128391_(sub);
            } else {
                tags.put(e.getKey(), value.m_6426_());
            }
        }
        return this;
    }

    @Override
    public void write(DataOutput out) throws IOException {
        for (Map.Entry<String, Tag> e : tags.entrySet()) {
            out.writeByte(e.getValue().m_7060_());
            out.writeUTF(e.getKey());
            e.getValue().write(out);
        }
        out.writeByte(TAG_END);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CompoundTag other && tags.equals(other.tags);
    }

    @Override
    public int hashCode() {
        return tags.hashCode();
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder("{");
        // Keys come out in insertion order here; vanilla's text sorts them first.
        for (Map.Entry<String, Tag> e : tags.entrySet()) {
            if (b.length() > 1) {
                b.append(',');
            }
            String key = e.getKey();
            b.append(key.matches("[A-Za-z0-9._+-]+") ? key : StringTag.of(key).toString()).append(':').append(e.getValue());
        }
        return b.append('}').toString();
    }
}
