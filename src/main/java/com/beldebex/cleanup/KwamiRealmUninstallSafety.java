/*
 * Before the server starts, looks up the mod's two realm level stems in the server's dimension
 * registry and rebinds each one to a built-in vanilla dimension type, keeping the stem's existing
 * generator. Each realm gets its own fixed built-in type. A stem that is missing is skipped, and a
 * stem whose type key already equals its replacement is left as it is and logs nothing. As a
 * result, only the first start after a change does any work.
 */
package com.beldebex.cleanup;

import com.mojang.logging.LogUtils;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.dimension.BuiltinDimensionTypes;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraftforge.event.server.ServerAboutToStartEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;

@Mod.EventBusSubscriber(modid = "kwami_plus")
public final class KwamiRealmUninstallSafety {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Both keys live in the level stem registry under the "kwami_plus" namespace.
     */
    private static final ResourceKey<LevelStem> KWAMI_REALM = realmKey("kwami_realm");
    private static final ResourceKey<LevelStem> NATIVE_KWAMI_REALM = realmKey("native_kwami_realm");

    private KwamiRealmUninstallSafety() {}

    @SubscribeEvent
    public static void onServerAboutToStart(ServerAboutToStartEvent event) {
        // Both registries come from the server's registry access, and the replacement holders are
        // fetched from the built-in dimension type keys.
        Registry<LevelStem> stems = event.getServer().m_206579_().m_175515_(Registries.f_256862_);
        Registry<DimensionType> types = event.getServer().m_206579_().m_175515_(Registries.f_256787_);
        migrateDimensionType(stems, KWAMI_REALM, types.m_246971_(BuiltinDimensionTypes.f_223540_));
        migrateDimensionType(stems, NATIVE_KWAMI_REALM, types.m_246971_(BuiltinDimensionTypes.f_223538_));
    }

    // Rebinds the realm's level stem to a vanilla dimension type so the world still loads without the mod.
    private static void migrateDimensionType(Registry<LevelStem> stems,
                                             ResourceKey<LevelStem> key,
                                             Holder<DimensionType> replacement) {
        stems.m_203636_(key).ifPresent(holder -> {
            LevelStem current = holder.m_203334_();
            // Types are compared by their registry keys, not by their contents.
            if (current.f_63975_().m_203543_().equals(replacement.m_203543_())) {
                return;
            }
            // The new stem pairs the replacement type with the current generator and is bound to
            // the existing holder, so the key stays the same while its value changes.
            holder.m_247654_(new LevelStem(replacement, current.f_63976_()));
            LOGGER.info("Migrated {} to uninstall-safe dimension type {}",
                    key.m_135782_(), replacement.m_203543_().orElseThrow().m_135782_());
        });
    }

    private static ResourceKey<LevelStem> realmKey(String path) {
        return ResourceKey.m_135785_(Registries.f_256862_, new ResourceLocation("kwami_plus", path));
    }
}
