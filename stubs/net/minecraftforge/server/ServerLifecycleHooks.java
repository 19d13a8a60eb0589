// Stand-in for Forge 1.20.1's ServerLifecycleHooks (net.minecraftforge.server): the running server, and Forge's
// hooks the host calls as the server starts and stops (each posts its lifecycle event on MinecraftForge.EVENT_BUS).
package net.minecraftforge.server;

import net.minecraft.server.MinecraftServer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.server.ServerAboutToStartEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;

public class ServerLifecycleHooks {
    private static MinecraftServer currentServer;

    public static MinecraftServer getCurrentServer() {
        return currentServer;
    }

    public static boolean handleServerAboutToStart(MinecraftServer server) {
        currentServer = server;
        return !MinecraftForge.EVENT_BUS.post(new ServerAboutToStartEvent(server));
    }

    public static boolean handleServerStarting(MinecraftServer server) {
        return !MinecraftForge.EVENT_BUS.post(new ServerStartingEvent(server));
    }

    public static void handleServerStopping(MinecraftServer server) {
        MinecraftForge.EVENT_BUS.post(new ServerStoppingEvent(server));
    }

    /**
     * Only clears the server here; unlike Forge, no ServerStoppedEvent is posted.
     */
    public static void handleServerStopped(MinecraftServer server) {
        currentServer = null;
    }
}
