// Stand-in for Minecraft 1.20.1's FriendlyByteBuf: packet data written to and read from a netty ByteBuf
// (wrapped rather than extended; only the ByteBuf methods the project calls are passed through).
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufInputStream;
import io.netty.buffer.ByteBufOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public class FriendlyByteBuf {
    private static final int MAX_STRING_LENGTH = 32767;
    private final ByteBuf source;

    public FriendlyByteBuf(ByteBuf source) {
        this.source = source;
    }

    public ByteBuf unwrap() {
        return source;
    }

    public int readableBytes() {
        return source.readableBytes();
    }

    public FriendlyByteBuf writeBoolean(boolean value) {
        source.writeBoolean(value);
        return this;
    }

    public boolean readBoolean() {
        return source.readBoolean();
    }

    public FriendlyByteBuf writeInt(int value) {
        source.writeInt(value);
        return this;
    }

    public int readInt() {
        return source.readInt();
    }

    public FriendlyByteBuf writeFloat(float value) {
        source.writeFloat(value);
        return this;
    }

    public float readFloat() {
        return source.readFloat();
    }

    public FriendlyByteBuf m_130130_(int value) {
        while ((value & -128) != 0) {
            source.writeByte(value & 127 | 128);
            value >>>= 7;
        }
        source.writeByte(value);
        return this;
    }

    public int m_130242_() {
        int value = 0;
        int shift = 0;
        byte b;
        do {
            b = source.readByte();
            value |= (b & 127) << shift;
            shift += 7;
            if (shift > 35) {
                throw new IllegalStateException("VarInt too big");
            }
        } while ((b & 128) != 0);
        return value;
    }

    public FriendlyByteBuf m_130077_(UUID id) {
        source.writeLong(id.getMostSignificantBits());
        source.writeLong(id.getLeastSignificantBits());
        return this;
    }

    public UUID m_130259_() {
        return new UUID(source.readLong(), source.readLong());
    }

    public FriendlyByteBuf m_130070_(String text) {
        return m_130072_(text, MAX_STRING_LENGTH);
    }

    public FriendlyByteBuf m_130072_(String text, int maxLength) {
        // An over-long string throws IllegalArgumentException in this stub, where Minecraft throws
        // netty's EncoderException.
        if (text.length() > maxLength) {
            throw new IllegalArgumentException("String too big (was " + text.length() + " characters, max " + maxLength + ")");
        }
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        if (bytes.length > maxLength * 3) {
            throw new IllegalArgumentException("String too big (was " + bytes.length + " bytes encoded, max " + maxLength * 3 + ")");
        }
        m_130130_(bytes.length);
        source.writeBytes(bytes);
        return this;
    }

    public String m_130277_() {
        return m_130136_(MAX_STRING_LENGTH);
    }

    public String m_130136_(int maxLength) {
        int byteLength = m_130242_();
        // These read checks throw IllegalStateException in this stub, where Minecraft's readUtf
        // throws netty's DecoderException.
        if (byteLength > maxLength * 3) {
            throw new IllegalStateException("The received encoded string buffer length is longer than maximum allowed (" + byteLength + " > " + maxLength * 3 + ")");
        }
        if (byteLength < 0) {
            throw new IllegalStateException("The received encoded string buffer length is less than zero! Weird string!");
        }
        if (byteLength > source.readableBytes()) {
            throw new IllegalStateException("Not enough bytes in buffer, expected " + byteLength + ", but got " + source.readableBytes());
        }
        byte[] bytes = new byte[byteLength];
        source.readBytes(bytes);
        String text = new String(bytes, StandardCharsets.UTF_8);
        if (text.length() > maxLength) {
            throw new IllegalStateException("The received string length is longer than maximum allowed (" + text.length() + " > " + maxLength + ")");
        }
        return text;
    }

    public FriendlyByteBuf m_130085_(ResourceLocation id) {
        return m_130070_(id.toString());
    }

    public ResourceLocation m_130281_() {
        return new ResourceLocation(m_130136_(MAX_STRING_LENGTH));
    }

    // A null tag is written as a lone end-tag byte, as vanilla does.
    public FriendlyByteBuf m_130079_(CompoundTag tag) {
        try {
            if (tag == null) {
                source.writeByte(Tag.TAG_END);
            } else {
                NbtIo.writeCompound(tag, new ByteBufOutputStream(source));
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Failed to write NBT", e);
        }
        return this;
    }

    public CompoundTag m_130260_() {
        // Reads with no byte quota in this stub. Minecraft's readNbt gives NbtIo an NbtAccounter
        // of 2097152 bytes and fails on larger tags.
        int start = source.readerIndex();
        if (source.readByte() == Tag.TAG_END) {
            return null;
        }
        source.readerIndex(start);
        try {
            return NbtIo.readCompound(new ByteBufInputStream(source));
        } catch (IOException e) {
            throw new IllegalStateException("Failed to read NBT", e);
        }
    }

    // A stack goes as "present" and, when present, its saved NBT (the item group's ItemStack save/of).
    public FriendlyByteBuf m_130055_(ItemStack stack) {
        if (stack.m_41619_()) {
            source.writeBoolean(false);
        } else {
            // Minecraft writes the item's registry id as a VarInt, a count byte and the item's tag
            // here, not the saved stack NBT, so these bytes do not match real packets.
            source.writeBoolean(true);
            m_130079_(stack.m_41739_(new CompoundTag()));
        }
        return this;
    }

    public ItemStack m_130267_() {
        if (!source.readBoolean()) {
            return ItemStack.f_41583_;
        }
        return ItemStack.m_41712_(m_130260_());
    }
}
