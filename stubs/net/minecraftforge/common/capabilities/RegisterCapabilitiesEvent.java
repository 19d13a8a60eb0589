// Stand-in for Forge 1.20.1's RegisterCapabilitiesEvent (net.minecraftforge.common.capabilities): fired once on
// each mod bus by the host; register(Class) marks that type's Capability as registered.
package net.minecraftforge.common.capabilities;

import net.minecraftforge.eventbus.api.Event;

public class RegisterCapabilitiesEvent extends Event {
    public <T> void register(Class<T> type) {
        CapabilityManager.byName(type.getName()).markRegistered();
    }
}
