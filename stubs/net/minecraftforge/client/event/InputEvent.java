// Stand-in for Minecraft 1.20.1's InputEvent (net.minecraftforge.client.event).
package net.minecraftforge.client.event;

public class InputEvent extends net.minecraftforge.eventbus.api.Event {
}
