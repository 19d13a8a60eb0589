// Stand-in for Minecraft 1.20.1's Packet: a network packet for a listener type (only named by the project).
package net.minecraft.network.protocol;

public interface Packet<T> {
}
