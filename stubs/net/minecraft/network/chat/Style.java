// Stand-in for Minecraft 1.20.1's Style: colour and formatting of a component (immutable).
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

/**
 * Holds only a colour and five format flags. Minecraft's Style also carries click and hover
 * events, insertion text and a font, none of which exist in this stub or reach its JSON.
 */
public final class Style {
    public static final Style EMPTY = new Style(null, null, null, null, null, null);
    private final TextColor color;
    private final Boolean bold;
    private final Boolean italic;
    private final Boolean underlined;
    private final Boolean strikethrough;
    private final Boolean obfuscated;

    private Style(TextColor color, Boolean bold, Boolean italic, Boolean underlined, Boolean strikethrough, Boolean obfuscated) {
        this.color = color;
        this.bold = bold;
        this.italic = italic;
        this.underlined = underlined;
        this.strikethrough = strikethrough;
        this.obfuscated = obfuscated;
    }

    public TextColor color() {
        return color;
    }

    public Boolean bold() {
        return bold;
    }

    public Boolean italic() {
        return italic;
    }

    public Boolean underlined() {
        return underlined;
    }

    public Boolean strikethrough() {
        return strikethrough;
    }

    public Boolean obfuscated() {
        return obfuscated;
    }

    public boolean isEmpty() {
        // Treats any style whose fields are all null as empty, by value. Minecraft checks identity
        // with EMPTY, so a fresh style built only from nulls is not empty there.
        return this.equals(EMPTY);
    }

    public Style m_131148_(TextColor newColor) {
        return new Style(newColor, bold, italic, underlined, strikethrough, obfuscated);
    }

    public Style with(TextColor newColor, Boolean newBold, Boolean newItalic, Boolean newUnderlined,
                      Boolean newStrikethrough, Boolean newObfuscated) {
        return new Style(newColor, newBold, newItalic, newUnderlined, newStrikethrough, newObfuscated);
    }

    public Style applyFormat(ChatFormatting format) {
        return switch (format) {
            case BOLD -> new Style(color, true, italic, underlined, strikethrough, obfuscated);
            case ITALIC -> new Style(color, bold, true, underlined, strikethrough, obfuscated);
            case UNDERLINE -> new Style(color, bold, italic, true, strikethrough, obfuscated);
            case STRIKETHROUGH -> new Style(color, bold, italic, underlined, true, obfuscated);
            case OBFUSCATED -> new Style(color, bold, italic, underlined, strikethrough, true);
            case RESET -> EMPTY;
            default -> m_131148_(TextColor.of(format));
        };
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Style s && java.util.Objects.equals(color, s.color) && java.util.Objects.equals(bold, s.bold)
            && java.util.Objects.equals(italic, s.italic) && java.util.Objects.equals(underlined, s.underlined)
            && java.util.Objects.equals(strikethrough, s.strikethrough) && java.util.Objects.equals(obfuscated, s.obfuscated);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(color, bold, italic, underlined, strikethrough, obfuscated);
    }

    @Override
    public String toString() {
        return "Style{color=" + color + ", bold=" + bold + ", italic=" + italic + ", underlined=" + underlined
            + ", strikethrough=" + strikethrough + ", obfuscated=" + obfuscated + "}";
    }
}
