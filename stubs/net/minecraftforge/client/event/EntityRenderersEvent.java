// Stand-in for Minecraft 1.20.1's EntityRenderersEvent (net.minecraftforge.client.event).
package net.minecraftforge.client.event;

public class EntityRenderersEvent extends net.minecraftforge.eventbus.api.Event {
}
