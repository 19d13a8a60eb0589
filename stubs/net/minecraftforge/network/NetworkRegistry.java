// Stand-in for Forge 1.20.1's NetworkRegistry (net.minecraftforge.network): creates named channels, each name once.
package net.minecraftforge.network;

import java.util.HashSet;
import java.util.Set;
import java.util.function.Predicate;
import java.util.function.Supplier;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.simple.SimpleChannel;

public class NetworkRegistry {
    private static final Set<ResourceLocation> CHANNELS = new HashSet<>();

    public static SimpleChannel newSimpleChannel(ResourceLocation name, Supplier<String> networkProtocolVersion,
            Predicate<String> clientAcceptedVersions, Predicate<String> serverAcceptedVersions) {
        if (!CHANNELS.add(name)) {
            throw new IllegalArgumentException("Network channel " + name + " already registered.");
        }
        // Client and server are this same process, so each side sees the other's version string as its own.
        String version = networkProtocolVersion.get();
        // Forge checks these predicates against the remote side on connection, while this stub
        // throws at creation.
        if (!clientAcceptedVersions.test(version) || !serverAcceptedVersions.test(version)) {
            throw new IllegalStateException("Channel " + name + " does not accept its own version " + version);
        }
        return new SimpleChannel(name);
    }
}
