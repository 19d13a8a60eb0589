// Stand-in for Minecraft 1.20.1's RenderArmEvent (net.minecraftforge.client.event).
package net.minecraftforge.client.event;

public class RenderArmEvent extends net.minecraftforge.eventbus.api.Event {
}
