// Stand-in for Forge 1.20.1's ServerStartingEvent (net.minecraftforge.event.server): fired when the server starts, after its commands are registered.
package net.minecraftforge.event.server;

import net.minecraft.server.MinecraftServer;

public class ServerStartingEvent extends ServerLifecycleEvent {
    public ServerStartingEvent(MinecraftServer server) {
        super(server);
    }
}
