// Stand-in for Minecraft 1.20.1's EditBox (net.minecraft.client.gui.components): a text field holding its value, a max length, a hint and a responder.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private String value = "";
    private int maxLength = 32;
    private Component hint;
    private Consumer<String> responder;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
    }

    public void m_94199_(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) {
            value = value.substring(0, maxLength);
            onValueChange();
        }
    }

    public void m_94151_(Consumer<String> responder) {
        this.responder = responder;
    }

    public void m_257771_(Component hint) {
        this.hint = hint;
    }

    public String m_94155_() {
        return value;
    }

    public void m_94144_(String value) {
        this.value = value.length() > maxLength ? value.substring(0, maxLength) : value;
        onValueChange();
    }

    private void onValueChange() {
        if (responder != null) {
            responder.accept(value);
        }
    }

    @Override
    public boolean charTyped(char character, int modifiers) {
        // Vanilla accepts any printable character except the section sign, and only while focused.
        if (!f_93624_ || !m_93696_() || character < ' ' || character == 127 || character == '\u00a7') {
            return false;
        }
        // Always appends at the end; the game inserts at the cursor, replacing any selection.
        if (value.length() < maxLength) {
            value = value + character;
            onValueChange();
        }
        return true;
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // 259 Backspace
        if (!f_93624_ || !m_93696_() || keyCode != 259) {
            return false;
        }
        // Always cuts the last character; the game deletes before the cursor or the selection, and
        // also handles arrows, Delete, Home, End and clipboard shortcuts.
        if (!value.isEmpty()) {
            value = value.substring(0, value.length() - 1);
            onValueChange();
        }
        return true;
    }

    @Override
    public String describe() {
        return super.describe() + " text \"" + value + "\"" + (hint == null ? "" : " hint \"" + hint.getString() + "\"");
    }
}
