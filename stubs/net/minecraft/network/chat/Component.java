// Stand-in for Minecraft 1.20.1's Component: chat text, literal or translated through the lang files, with JSON.
package net.minecraft.network.chat;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import java.util.List;

public interface Component {
    static MutableComponent m_237113_(String text) {
        return new MutableComponent(text, null, new Object[0]);
    }

    static MutableComponent m_237115_(String key) {
        return new MutableComponent(null, key, new Object[0]);
    }

    static MutableComponent m_237110_(String key, Object... args) {
        return new MutableComponent(null, key, args);
    }

    // The plain text: this component's own text (translated, arguments filled in), then its siblings'.
    String getString();

    Style style();

    List<Component> siblings();

    class Serializer {
        public static String m_130703_(Component component) {
            return component == null ? "null" : toJson(component).toString();
        }

        /**
         * JsonParser.parseString reads leniently, so malformed input such as unquoted keys can
         * still parse here. Minecraft reads component JSON strictly.
         */
        public static MutableComponent m_130701_(String json) {
            JsonElement element = JsonParser.parseString(json);
            return element.isJsonNull() ? null : fromJson(element);
        }

        private static JsonElement toJson(Component component) {
            // This stub writes the text or translate key first, then style, then extra. Minecraft
            // writes style keys, then extra, then the text or translate key, so the JSON strings
            // differ even though they parse to the same component.
            JsonObject json = new JsonObject();
            if (component instanceof MutableComponent mutable && mutable.key() != null) {
                json.addProperty("translate", mutable.key());
                if (mutable.args().length > 0) {
                    JsonArray with = new JsonArray();
                    for (Object arg : mutable.args()) {
                        with.add(arg instanceof Component c ? toJson(c) : new JsonPrimitive(String.valueOf(arg)));
                    }
                    json.add("with", with);
                }
            } else {
                json.addProperty("text", component instanceof MutableComponent mutable ? mutable.text() : component.getString());
            }
            Style style = component.style();
            if (style.color() != null) {
                json.addProperty("color", style.color().serialize());
            }
            addFlag(json, "bold", style.bold());
            addFlag(json, "italic", style.italic());
            addFlag(json, "underlined", style.underlined());
            addFlag(json, "strikethrough", style.strikethrough());
            addFlag(json, "obfuscated", style.obfuscated());
            if (!component.siblings().isEmpty()) {
                JsonArray extra = new JsonArray();
                component.siblings().forEach(sibling -> extra.add(toJson(sibling)));
                json.add("extra", extra);
            }
            return json;
        }

        private static void addFlag(JsonObject json, String name, Boolean value) {
            if (value != null) {
                json.addProperty(name, value);
            }
        }

        private static MutableComponent fromJson(JsonElement element) {
            if (element.isJsonPrimitive()) {
                return m_237113_(element.getAsString());
            }
            if (element.isJsonArray()) {
                MutableComponent result = null;
                for (JsonElement part : element.getAsJsonArray()) {
                    MutableComponent c = fromJson(part);
                    result = result == null ? c : result.m_7220_(c);
                }
                return result == null ? m_237113_("") : result;
            }
            JsonObject json = element.getAsJsonObject();
            MutableComponent component;
            if (json.has("text")) {
                component = m_237113_(json.get("text").getAsString());
            } else if (json.has("translate")) {
                Object[] args = new Object[0];
                if (json.has("with")) {
                    JsonArray with = json.getAsJsonArray("with");
                    args = new Object[with.size()];
                    for (int i = 0; i < args.length; i++) {
                        JsonElement arg = with.get(i);
                        args[i] = arg.isJsonPrimitive() ? arg.getAsString() : fromJson(arg);
                    }
                }
                component = m_237110_(json.get("translate").getAsString(), args);
            } else {
                // Only text and translate objects are read in this stub. Minecraft also builds
                // components from keybind, score, selector and nbt objects, which throw here.
                throw new IllegalArgumentException("Don't know how to turn " + json + " into a Component");
            }
            TextColor color = json.has("color") ? TextColor.parse(json.get("color").getAsString()) : null;
            component.setStyle(Style.EMPTY.with(color, flag(json, "bold"), flag(json, "italic"), flag(json, "underlined"),
                flag(json, "strikethrough"), flag(json, "obfuscated")));
            if (json.has("extra")) {
                for (JsonElement sibling : json.getAsJsonArray("extra")) {
                    component.m_7220_(fromJson(sibling));
                }
            }
            return component;
        }

        private static Boolean flag(JsonObject json, String name) {
            return json.has(name) ? json.get(name).getAsBoolean() : null;
        }
    }
}
