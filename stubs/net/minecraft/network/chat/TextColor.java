// Stand-in for Minecraft 1.20.1's TextColor: an RGB text colour (named when it is a ChatFormatting colour).
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

public final class TextColor {
    private final int value;
    private final String name;

    private TextColor(int value, String name) {
        this.value = value;
        this.name = name;
    }

    public static TextColor m_131266_(int rgb) {
        return new TextColor(rgb & 0xFFFFFF, null);
    }

    public static TextColor of(ChatFormatting format) {
        return new TextColor(format.color(), format.serializedName());
    }

    // "#RRGGBB" or a colour name, as in component JSON; null when it names nothing.
    public static TextColor parse(String text) {
        if (text.startsWith("#")) {
            try {
                return m_131266_(Integer.parseInt(text.substring(1), 16));
            } catch (NumberFormatException e) {
                return null;
            }
        }
        for (ChatFormatting format : ChatFormatting.values()) {
            if (format.isColor() && format.serializedName().equals(text)) {
                return of(format);
            }
        }
        return null;
    }

    public int value() {
        return value;
    }

    public String serialize() {
        return name != null ? name : String.format("#%06X", value);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TextColor other && value == other.value;
    }

    @Override
    public int hashCode() {
        return value;
    }

    @Override
    public String toString() {
        return serialize();
    }
}
