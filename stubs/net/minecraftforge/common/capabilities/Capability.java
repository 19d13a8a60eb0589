// Stand-in for Forge 1.20.1's Capability (net.minecraftforge.common.capabilities): one instance per capability
// type (its class name), handed out by CapabilityManager; registered once RegisterCapabilitiesEvent names it.
package net.minecraftforge.common.capabilities;

public class Capability<T> {
    private final String name;
    private boolean registered;

    Capability(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public boolean isRegistered() {
        return registered;
    }

    void markRegistered() {
        registered = true;
    }

    @Override
    public String toString() {
        return "Capability[" + name + "]";
    }
}
