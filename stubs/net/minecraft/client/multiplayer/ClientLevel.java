// Stand-in for Minecraft 1.20.1's ClientLevel (net.minecraft.client.multiplayer): the client's view of a dimension. Client and
// server share one process, so its entities, blocks and time are those of the server level of the same dimension.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class ClientLevel extends Level {
    private final ServerLevel serverLevel;

    public ClientLevel(ServerLevel serverLevel) {
        super(serverLevel.m_46472_(), serverLevel.dimensionType(), true, serverLevel.m_7328_());
        this.serverLevel = serverLevel;
    }

    @Override
    public List<Entity> allEntities() {
        return serverLevel.allEntities();
    }

    public Iterable<Entity> m_104735_() {
        List<Entity> live = new ArrayList<>();
        for (Entity entity : allEntities()) {
            if (!entity.m_213877_()) {
                live.add(entity);
            }
        }
        return live;
    }

    @Override
    public BlockState m_8055_(BlockPos pos) {
        return serverLevel.m_8055_(pos);
    }

    @Override
    public boolean m_7232_(int chunkX, int chunkZ) {
        return serverLevel.m_7232_(chunkX, chunkZ);
    }

    @Override
    public BlockEntity m_7702_(BlockPos pos) {
        return serverLevel.m_7702_(pos);
    }

    @Override
    public long m_46467_() {
        return serverLevel.m_46467_();
    }
}
