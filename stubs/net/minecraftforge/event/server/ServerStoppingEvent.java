// Stand-in for Forge 1.20.1's ServerStoppingEvent (net.minecraftforge.event.server): fired when the server begins to stop.
package net.minecraftforge.event.server;

import net.minecraft.server.MinecraftServer;

public class ServerStoppingEvent extends ServerLifecycleEvent {
    public ServerStoppingEvent(MinecraftServer server) {
        super(server);
    }
}
