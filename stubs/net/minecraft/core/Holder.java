// Stand-in for Minecraft 1.20.1's Holder: a reference to a registry value, by key when it has one.
package net.minecraft.core;

import java.util.Optional;
import net.minecraft.resources.ResourceKey;

public interface Holder<T> {
    T m_203334_();

    Optional<ResourceKey<T>> m_203543_();

    // A holder with a key whose value can be (re)bound, as the registry's entries are.
    class Reference<T> implements Holder<T> {
        private final ResourceKey<T> key;
        private T value;

        public Reference(ResourceKey<T> key, T value) {
            this.key = key;
            this.value = value;
        }

        public ResourceKey<T> key() {
            return key;
        }

        @Override
        public T m_203334_() {
            if (value == null) {
                throw new IllegalStateException("Trying to access unbound value '" + key + "'");
            }
            return value;
        }

        @Override
        public Optional<ResourceKey<T>> m_203543_() {
            return Optional.ofNullable(key);
        }

        public void m_247654_(T newValue) {
            this.value = newValue;
        }

        @Override
        public String toString() {
            return "Reference{" + key + "=" + value + "}";
        }
    }
}
