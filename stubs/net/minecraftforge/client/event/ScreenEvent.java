// Stand-in for Minecraft 1.20.1's ScreenEvent (net.minecraftforge.client.event).
package net.minecraftforge.client.event;

public class ScreenEvent extends net.minecraftforge.eventbus.api.Event {
}
