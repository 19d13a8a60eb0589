// Stand-in for Minecraft 1.20.1's RenderLevelStageEvent (net.minecraftforge.client.event).
package net.minecraftforge.client.event;

public class RenderLevelStageEvent extends net.minecraftforge.eventbus.api.Event {
}
