// Stand-in for Minecraft 1.20.1's RegisterKeyMappingsEvent (net.minecraftforge.client.event).
package net.minecraftforge.client.event;

public class RegisterKeyMappingsEvent extends net.minecraftforge.eventbus.api.Event {
}
