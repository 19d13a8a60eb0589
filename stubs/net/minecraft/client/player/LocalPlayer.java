// Stand-in for Minecraft 1.20.1's LocalPlayer (net.minecraft.client.player): this client's own player, a copy of its server
// player (same profile and UUID) that the host keeps in step with syncFrom.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;

public class LocalPlayer extends AbstractClientPlayer {
    private Player serverPlayer;

    public LocalPlayer(ClientLevel level, GameProfile profile) {
        super(level, profile);
    }

    // Copies what the server tells its client about its own player: place, look, motion, pose, sneaking, inventory.
    public void syncFrom(Player server) {
        serverPlayer = server;
        f_19854_ = server.f_19854_;
        f_19855_ = server.f_19855_;
        f_19856_ = server.f_19856_;
        m_6034_(server.m_20185_(), server.m_20186_(), server.m_20189_());
        f_19859_ = server.f_19859_;
        f_19860_ = server.f_19860_;
        m_146922_(server.m_146908_());
        m_146926_(server.m_146909_());
        f_20883_ = server.f_20883_;
        f_20884_ = server.f_20884_;
        f_20885_ = server.f_20885_;
        f_20886_ = server.f_20886_;
        m_20256_(server.m_20184_());
        m_20124_(server.m_20089_());
        setShiftKeyDown(server.m_6144_());
        f_19797_ = server.f_19797_;
        Inventory from = server.m_150109_();
        Inventory to = m_150109_();
        for (int slot = 0; slot < from.m_6643_(); slot++) {
            to.m_6836_(slot, from.m_8020_(slot).m_41777_());
        }
        to.f_35977_ = from.f_35977_;
    }

    /**
     * Both game-mode checks give false before the first syncFrom.
     */
    @Override
    public boolean m_5833_() {
        return serverPlayer != null && serverPlayer.m_5833_();
    }

    @Override
    public boolean m_7500_() {
        return serverPlayer != null && serverPlayer.m_7500_();
    }

    /**
     * Printed to standard output; LocalPlayer adds it to the chat screen.
     */
    @Override
    public void m_213846_(Component message) {
        System.out.println("[chat of " + m_5446_().getString() + "] " + message.getString());
    }

    // Closes the open menu on the server side, then the screen.
    @Override
    public void m_6915_() {
        if (serverPlayer != null) {
            serverPlayer.m_6915_();
        }
        Minecraft.m_91087_().m_91152_(null);
    }
}
