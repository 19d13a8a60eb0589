// Stand-in for Forge 1.20.1's CapabilityManager (net.minecraftforge.common.capabilities): gives one Capability per
// type name, whether asked for by token (get) or registered by class (RegisterCapabilitiesEvent).
package net.minecraftforge.common.capabilities;

import java.util.HashMap;
import java.util.Map;

public class CapabilityManager {
    private static final Map<String, Capability<?>> BY_NAME = new HashMap<>();

    public static <T> Capability<T> get(CapabilityToken<T> type) {
        return byName(type.getType());
    }

    @SuppressWarnings("unchecked")
    static <T> Capability<T> byName(String name) {
        return (Capability<T>) BY_NAME.computeIfAbsent(name.intern(), Capability::new);
    }
}
