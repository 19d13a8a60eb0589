// Stand-in for Minecraft 1.20.1's ClientLevel (net.minecraft.client.multiplayer).
package net.minecraft.client.multiplayer;

public class ClientLevel {
}
