// Stand-in for Minecraft 1.20.1's GameRules (net.minecraft.world.level): rule keys registered once (vanilla's and mods'), values held per server.
package net.minecraft.world.level;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;
import net.minecraft.server.MinecraftServer;

public class GameRules {
    private static final Map<String, Key<?>> KEYS = new LinkedHashMap<>();
    private static final Map<Key<?>, Type<?>> TYPES = new HashMap<>();

    public static final Key<BooleanValue> f_46133_ = m_46189_("keepInventory", Category.PLAYER, BooleanValue.m_46250_(false));

    private final Map<Key<?>, Value<?>> rules = new HashMap<>();

    public static <T extends Value<T>> Key<T> m_46189_(String id, Category category, Type<T> type) {
        if (KEYS.containsKey(id)) {
            throw new IllegalStateException("Duplicate game rule registration for " + id);
        }
        Key<T> key = new Key<>(id, category);
        KEYS.put(id, key);
        TYPES.put(key, type);
        return key;
    }

    // Every registered key by its id, e.g. "keepInventory".
    public static Map<String, Key<?>> keys() {
        return Collections.unmodifiableMap(KEYS);
    }

    // The value of the rule on this server; a key registered after these rules were made starts at its default.
    @SuppressWarnings("unchecked")
    public <T extends Value<T>> T getRule(Key<T> key) {
        return (T) rules.computeIfAbsent(key, k -> TYPES.get(k).createRule());
    }

    public boolean m_46207_(Key<BooleanValue> key) {
        return getRule(key).get();
    }

    public int getInt(Key<IntegerValue> key) {
        return getRule(key).get();
    }

    public enum Category {
        PLAYER, MOBS, SPAWNING, DROPS, UPDATES, CHAT, MISC
    }

    public static final class Key<T extends Value<T>> {
        private final String id;
        private final Category category;

        Key(String id, Category category) {
            this.id = id;
            this.category = category;
        }

        public String getId() {
            return id;
        }

        public Category getCategory() {
            return category;
        }

        @Override
        public String toString() {
            return id;
        }
    }

    public static class Type<T extends Value<T>> {
        private final Function<Type<T>, T> constructor;

        Type(Function<Type<T>, T> constructor) {
            this.constructor = constructor;
        }

        public T createRule() {
            return constructor.apply(this);
        }
    }

    public abstract static class Value<T extends Value<T>> {
        protected final Type<T> type;

        protected Value(Type<T> type) {
            this.type = type;
        }

        public abstract String serialize();

        // Sets the value from its text form (as /gamerule does); false when the text is not a value of this rule.
        public abstract boolean deserialize(String text);

        @Override
        public String toString() {
            return serialize();
        }
    }

    public static class BooleanValue extends Value<BooleanValue> {
        private boolean value;

        BooleanValue(Type<BooleanValue> type, boolean value) {
            super(type);
            this.value = value;
        }

        public static Type<BooleanValue> m_46250_(boolean defaultValue) {
            return new Type<>(type -> new BooleanValue(type, defaultValue));
        }

        public boolean get() {
            return value;
        }

        public void set(boolean value, MinecraftServer server) {
            // The server is unused: vanilla then calls onChanged(server), running the rule's
            // change callback; here nothing is notified.
            this.value = value;
        }

        @Override
        public String serialize() {
            return Boolean.toString(value);
        }

        @Override
        public boolean deserialize(String text) {
            // Vanilla's deserialize returns nothing and stores Boolean.parseBoolean(text), so any
            // other text becomes false; here it is refused and the value kept.
            if (!text.equals("true") && !text.equals("false")) {
                return false;
            }
            value = Boolean.parseBoolean(text);
            return true;
        }
    }

    public static class IntegerValue extends Value<IntegerValue> {
        private int value;

        IntegerValue(Type<IntegerValue> type, int value) {
            super(type);
            this.value = value;
        }

        public static Type<IntegerValue> create(int defaultValue) {
            return new Type<>(type -> new IntegerValue(type, defaultValue));
        }

        public int get() {
            return value;
        }

        public void set(int value, MinecraftServer server) {
            // As in BooleanValue.set, no change callback runs.
            this.value = value;
        }

        @Override
        public String serialize() {
            return Integer.toString(value);
        }

        @Override
        public boolean deserialize(String text) {
            try {
                // Vanilla stores 0 and logs a warning for text that is not an integer; here the
                // old value stays.
                value = Integer.parseInt(text);
                return true;
            } catch (NumberFormatException e) {
                return false;
            }
        }
    }
}
