// Stand-in for Forge 1.20.1's LazyOptional (net.minecraftforge.common.util): a capability value resolved once on
// first use; invalidate() makes it (and every cast() of it) absent for good and tells its listeners.
package net.minecraftforge.common.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

public class LazyOptional<T> {
    private static final LazyOptional<Void> EMPTY = new LazyOptional<>(null);

    private final Supplier<? extends T> supplier;
    private T resolved;
    private boolean isValid = true;
    private final List<Consumer<LazyOptional<T>>> listeners = new ArrayList<>();

    private LazyOptional(Supplier<? extends T> supplier) {
        this.supplier = supplier;
    }

    public static <T> LazyOptional<T> of(Supplier<T> supplier) {
        return supplier == null ? empty() : new LazyOptional<>(supplier);
    }

    @SuppressWarnings("unchecked")
    public static <T> LazyOptional<T> empty() {
        return (LazyOptional<T>) EMPTY;
    }

    @SuppressWarnings("unchecked")
    public <X> LazyOptional<X> cast() {
        return (LazyOptional<X>) this;
    }

    private T getValue() {
        if (!isValid || supplier == null) {
            return null;
        }
        if (resolved == null) {
            // A null from the supplier throws NullPointerException here, where Forge throws
            // IllegalStateException.
            resolved = Objects.requireNonNull(supplier.get(), "LazyOptional supplier gave null");
        }
        return resolved;
    }

    public boolean isPresent() {
        return getValue() != null;
    }

    public void ifPresent(Consumer<? super T> consumer) {
        T value = getValue();
        if (value != null) {
            consumer.accept(value);
        }
    }

    public <U> LazyOptional<U> map(Function<? super T, ? extends U> mapper) {
        T value = getValue();
        if (value == null) {
            return empty();
        }
        U mapped = mapper.apply(value);
        return mapped == null ? empty() : LazyOptional.of(() -> mapped);
    }

    public Optional<T> filter(Predicate<? super T> predicate) {
        return resolve().filter(predicate);
    }

    public Optional<T> resolve() {
        return Optional.ofNullable(getValue());
    }

    public T orElse(T other) {
        T value = getValue();
        return value != null ? value : other;
    }

    public T orElseGet(Supplier<? extends T> other) {
        T value = getValue();
        return value != null ? value : other.get();
    }

    public <X extends Throwable> T orElseThrow(Supplier<? extends X> exceptionSupplier) throws X {
        T value = getValue();
        if (value == null) {
            throw exceptionSupplier.get();
        }
        return value;
    }

    public void addListener(Consumer<LazyOptional<T>> listener) {
        if (isPresent()) {
            listeners.add(listener);
        } else {
            listener.accept(this);
        }
    }

    public void invalidate() {
        if (isValid) {
            isValid = false;
            for (Consumer<LazyOptional<T>> listener : listeners) {
                listener.accept(this);
            }
        }
    }
}
