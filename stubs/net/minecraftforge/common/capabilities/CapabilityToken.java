// Stand-in for Forge 1.20.1's CapabilityToken (net.minecraftforge.common.capabilities): an anonymous subclass
// `new CapabilityToken<X>(){}` carries X in its generic superclass; getType() reads X's class name from there.
package net.minecraftforge.common.capabilities;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

public abstract class CapabilityToken<T> {
    protected final String getType() {
        Type type = ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
        if (type instanceof ParameterizedType parameterized) {
            type = parameterized.getRawType();
        }
        if (!(type instanceof Class<?> cls)) {
            throw new IllegalStateException("CapabilityToken needs a concrete type, got " + type);
        }
        return cls.getName();
    }
}
