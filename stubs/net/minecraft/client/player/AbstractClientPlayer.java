// Stand-in for Minecraft 1.20.1's AbstractClientPlayer (net.minecraft.client.player): a player entity living on the client.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;

public abstract class AbstractClientPlayer extends Player {
    protected AbstractClientPlayer(ClientLevel level, GameProfile profile) {
        // Starts at 0,0,0 facing yaw 0; AbstractClientPlayer starts at the level's shared spawn
        // position and angle.
        super(level, new BlockPos(0, 0, 0), 0.0F, profile);
    }
}
