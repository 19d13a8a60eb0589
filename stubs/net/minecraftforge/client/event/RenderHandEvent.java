// Stand-in for Minecraft 1.20.1's RenderHandEvent (net.minecraftforge.client.event).
package net.minecraftforge.client.event;

public class RenderHandEvent extends net.minecraftforge.eventbus.api.Event {
}
