// Stand-in for Minecraft 1.20.1's ClientPlayerNetworkEvent (net.minecraftforge.client.event).
package net.minecraftforge.client.event;

public class ClientPlayerNetworkEvent extends net.minecraftforge.eventbus.api.Event {
}
