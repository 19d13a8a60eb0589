// Stand-in for Minecraft 1.20.1's MutableComponent: a literal or translatable component with style and siblings.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;
import net.minecraft.ChatFormatting;
import net.minecraft.locale.Language;

public class MutableComponent implements Component {
    private final String text;
    private final String key;
    private final Object[] args;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.EMPTY;

    MutableComponent(String text, String key, Object[] args) {
        this.text = text;
        this.key = key;
        this.args = args;
    }

    public String text() {
        return text;
    }

    public String key() {
        return key;
    }

    public Object[] args() {
        return args;
    }

    @Override
    public Style style() {
        return style;
    }

    @Override
    public List<Component> siblings() {
        return siblings;
    }

    public MutableComponent setStyle(Style newStyle) {
        this.style = newStyle;
        return this;
    }

    public MutableComponent m_130938_(UnaryOperator<Style> change) {
        return setStyle(change.apply(style));
    }

    public MutableComponent m_130940_(ChatFormatting format) {
        return setStyle(style.applyFormat(format));
    }

    public MutableComponent m_7220_(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    @Override
    public String getString() {
        StringBuilder b = new StringBuilder(key == null ? text : Language.format(key, args));
        for (Component sibling : siblings) {
            b.append(sibling.getString());
        }
        return b.toString();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MutableComponent c && java.util.Objects.equals(text, c.text) && java.util.Objects.equals(key, c.key)
            && java.util.Arrays.equals(args, c.args) && siblings.equals(c.siblings) && style.equals(c.style);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(text, key, java.util.Arrays.hashCode(args), siblings, style);
    }

    @Override
    public String toString() {
        // Leaves style and siblings out. Minecraft's MutableComponent.toString appends them in
        // brackets when they are not empty.
        return key == null ? "literal{" + text + "}" : "translation{key='" + key + "', args=" + java.util.Arrays.toString(args) + "}";
    }
}
