// Stand-in for Minecraft 1.20.1's ServerPlayer: a player on the server. Messages sent to it are printed
// ("[to <name>] ...", "[actionbar to <name>] ..."); game mode with its abilities; teleport between levels
// (PlayerChangedDimensionEvent); closing a menu (PlayerContainerEvent.Close); respawn data (PlayerEvent.Clone).
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Abilities;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerContainerEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;

public class ServerPlayer extends Player {
    // Forge: the part of the persistent data that survives a respawn.
    public static final String PERSISTED_NBT_TAG = "PlayerPersisted";
    public final ServerPlayerGameMode f_8941_ = new ServerPlayerGameMode();
    private final MinecraftServer server;
    public final ServerGamePacketListenerImpl f_8906_;
    private int containerCounter;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, level.m_220360_(), 0.0F, profile);
        this.server = server;
        this.f_8906_ = new ServerGamePacketListenerImpl(server, this); // needs: the player's connection; m_9774_ teleports it
    }

    // The id of the next menu this player opens (1..100, as vanilla counts).
    public int nextContainerCounter() {
        containerCounter = containerCounter % 100 + 1;
        return containerCounter;
    }

    @Override
    public MinecraftServer m_20194_() {
        return server;
    }

    // A player's own movement comes from its client (or a teleport), not from the server's tick.
    @Override
    protected void moveByMotion() {
    }

    public ServerLevel m_284548_() {
        return (ServerLevel) m_9236_();
    }

    @Override
    public void m_213846_(Component message) {
        System.out.println("[to " + m_36316_().getName() + "] " + message.getString());
    }

    public void m_5661_(Component message, boolean actionBar) {
        System.out.println((actionBar ? "[actionbar to " : "[to ") + m_36316_().getName() + "] " + message.getString());
    }

    @Override
    public boolean m_5833_() {
        return f_8941_.m_9290_() == GameType.SPECTATOR;
    }

    @Override
    public boolean m_7500_() {
        return f_8941_.m_9290_() == GameType.CREATIVE;
    }

    // Sets the game mode and the abilities that come with it; false when it already was that mode.
    public boolean m_143403_(GameType mode) {
        // No PlayerChangeGameModeEvent is posted here, unlike Forge, where cancelling it keeps the
        // old mode and returns false.
        if (f_8941_.m_9290_() == mode) {
            return false;
        }
        f_8941_.change(mode);
        Abilities abilities = m_150110_();
        abilities.f_35937_ = mode == GameType.CREATIVE;
        abilities.mayfly = mode == GameType.CREATIVE || mode == GameType.SPECTATOR;
        abilities.invulnerable = abilities.mayfly;
        abilities.flying = mode == GameType.SPECTATOR || (mode == GameType.CREATIVE && abilities.flying);
        abilities.mayBuild = mode == GameType.SURVIVAL || mode == GameType.CREATIVE;
        return true;
    }

    // Teleport, moving to the other level first when it differs (then PlayerChangedDimensionEvent).
    public void m_8999_(ServerLevel target, double x, double y, double z, float yRot, float xRot) {
        Level from = m_9236_();
        changeLevel(target);
        m_7678_(x, y, z, yRot, xRot);
        m_5616_(yRot);
        if (from != target) {
            ResourceKey<Level> fromKey = from.m_46472_();
            MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerChangedDimensionEvent(this, fromKey, target.m_46472_()));
        }
    }

    @Override
    public void m_6915_() {
        f_36096_.m_6877_(this);
        MinecraftForge.EVENT_BUS.post(new PlayerContainerEvent.Close(this, f_36096_));
        super.m_6915_();
    }

    // Respawn or return from the End: copies what vanilla copies from the old player, then PlayerEvent.Clone.
    public void restoreFrom(ServerPlayer old, boolean keepEverything) {
        // Without keepInventory a spectator's inventory is not kept and no experience is copied,
        // unlike vanilla, which keeps both in that case.
        if (keepEverything || old.m_9236_().m_46469_().m_46207_(GameRules.f_46133_)) {
            Inventory from = old.m_150109_();
            Inventory to = m_150109_();
            for (int slot = 0; slot < from.m_6643_(); slot++) {
                to.m_6836_(slot, from.m_8020_(slot));
            }
            to.f_35977_ = from.f_35977_;
        }
        for (int slot = 0; slot < old.m_36327_().m_6643_(); slot++) {
            m_36327_().m_6836_(slot, old.m_36327_().m_8020_(slot));
        }
        m_143403_(old.f_8941_.m_9290_());
        if (old.getPersistentData().m_128441_(PERSISTED_NBT_TAG)) {
            getPersistentData().m_128365_(PERSISTED_NBT_TAG, old.getPersistentData().m_128469_(PERSISTED_NBT_TAG).m_6426_());
        }
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.Clone(this, old, !keepEverything));
    }
}
