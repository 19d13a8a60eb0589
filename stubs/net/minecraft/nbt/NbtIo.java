// Stand-in for Minecraft 1.20.1's NbtIo: binary NBT reading and writing (used by FriendlyByteBuf).
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class NbtIo {
    public static void writeCompound(CompoundTag tag, DataOutput out) throws IOException {
        out.writeByte(Tag.TAG_COMPOUND);
        out.writeUTF("");
        tag.write(out);
    }

    public static CompoundTag readCompound(DataInput in) throws IOException {
        byte type = in.readByte();
        if (type != Tag.TAG_COMPOUND) {
            throw new IOException("Root tag must be a named compound tag");
        }
        in.readUTF();
        return (CompoundTag) readPayload(type, in, 0);
    }

    /**
     * Only nesting depth is limited in this stub. Minecraft also charges every tag's bytes to an
     * NbtAccounter quota and stops reading once that quota runs out.
     */
    public static Tag readPayload(byte type, DataInput in, int depth) throws IOException {
        if (depth > 512) {
            throw new IOException("Tried to read NBT tag with too high complexity, depth > 512");
        }
        switch (type) {
            case Tag.TAG_BYTE: return ByteTag.of(in.readByte());
            case Tag.TAG_SHORT: return ShortTag.of(in.readShort());
            case Tag.TAG_INT: return IntTag.of(in.readInt());
            case Tag.TAG_LONG: return LongTag.of(in.readLong());
            case Tag.TAG_FLOAT: return FloatTag.m_128566_(in.readFloat());
            case Tag.TAG_DOUBLE: return DoubleTag.of(in.readDouble());
            case Tag.TAG_STRING: return StringTag.of(in.readUTF());
            case Tag.TAG_BYTE_ARRAY: {
                byte[] v = new byte[in.readInt()];
                in.readFully(v);
                return new ArrayTag(v);
            }
            case Tag.TAG_INT_ARRAY: {
                int[] v = new int[in.readInt()];
                for (int i = 0; i < v.length; i++) {
                    v[i] = in.readInt();
                }
                return new ArrayTag(v);
            }
            case Tag.TAG_LONG_ARRAY: {
                long[] v = new long[in.readInt()];
                for (int i = 0; i < v.length; i++) {
                    v[i] = in.readLong();
                }
                return new ArrayTag(v);
            }
            case Tag.TAG_LIST: {
                byte elementType = in.readByte();
                int n = in.readInt();
                ListTag list = new ListTag();
                for (int i = 0; i < n; i++) {
                    list.add(readPayload(elementType, in, depth + 1));
                }
                return list;
            }
            case Tag.TAG_COMPOUND: {
                CompoundTag compound = new CompoundTag();
                byte t;
                while ((t = in.readByte()) != Tag.TAG_END) {
                    String key = in.readUTF();
                    compound.m_128365_(key, readPayload(t, in, depth + 1));
                }
                return compound;
            }
            default:
                throw new IOException("Unknown NBT tag type " + type);
        }
    }
}
