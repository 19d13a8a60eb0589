/*
 * Defines three tag keys in the "forge" namespace, one each for entity types, items and blocks,
 * and decides whether an entity belongs to a fixed set of twelve kwami paths under one other mod
 * namespace. An entity type is resolved to its registry id, and the namespace must match exactly.
 * The path is then normalized so that variant ids map onto a base path before the set lookup.
 */
package com.beldebex.registry;

import java.util.Set;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.registries.ForgeRegistries;

public final class BeldeBexTags {
    private static final String NASTIA_NAMESPACE = "nastyas_miracle_stones_mod";
    /**
     * Holds base paths only; variant ids reach these entries through normalizedKwamiPath.
     */
    private static final Set<String> SUPPORTED_KWAMI_PATHS = Set.of(
            "tikki", "plagg",
            "nooroo", "trixx",
            "pollen", "wayzz",
            "duusu", "luuna",
            "mei_shi", "croaak",
            "sass", "wexx"
    );

    public static final TagKey<EntityType<?>> KWAMIS = TagKey.m_203882_(Registries.f_256939_, new ResourceLocation("forge", "kwamis"));
    public static final TagKey<Item> KWAMI_FOODS = TagKey.m_203882_(Registries.f_256913_, new ResourceLocation("forge", "kwami_any_food"));
    public static final TagKey<Block> MIRACLE_BOXES = TagKey.m_203882_(Registries.f_256747_, new ResourceLocation("forge", "miracle_boxes"));

    private BeldeBexTags() {
    }

    public static boolean isSupportedKwami(EntityType<?> entityType) {
        return isSupportedKwami(ForgeRegistries.ENTITY_TYPES.getKey(entityType));
    }

    public static boolean isSupportedKwami(ResourceLocation id) {
        // A null id, such as an entity type with no registry key, gives false before any string
        // work.
        return id != null
                && NASTIA_NAMESPACE.equals(id.m_135827_())
                && SUPPORTED_KWAMI_PATHS.contains(normalizedKwamiPath(id.m_135815_()));
    }

    // Strips variant prefixes/suffixes so every variant maps to its base kwami path.
    private static String normalizedKwamiPath(String path) {
        // Prefixes are tested in a fixed order and each is removed at most once, so
        // "revealed_cosmo_plagg" becomes "plagg", while "cosmo_revealed_plagg" ends as
        // "revealed_plagg" and is rejected.
        String normalized = path;
        if (normalized.startsWith("revealed_")) {
            normalized = normalized.substring("revealed_".length());
        }
        if (normalized.startsWith("cosmo_")) {
            normalized = normalized.substring("cosmo_".length());
        }
        if (normalized.startsWith("astro_")) {
            normalized = normalized.substring("astro_".length());
        }
        if (normalized.startsWith("aqua_")) {
            normalized = normalized.substring("aqua_".length());
        }
        if (normalized.startsWith("gala_")) {
            normalized = normalized.substring("gala_".length());
        }
        if (normalized.startsWith("uni_")) {
            normalized = normalized.substring("uni_".length());
        }
        // Checked after the uni_ strip, so both "unitrixx" and "uni_trixx" end as "trixx".
        if (normalized.equals("unitrixx")) {
            normalized = "trixx";
        }
        if (normalized.startsWith("sad_")) {
            normalized = normalized.substring("sad_".length());
        }
        if (normalized.endsWith("_sad")) {
            normalized = normalized.substring(0, normalized.length() - "_sad".length());
        }
        // Runs last, after both sad strips, so "sad_tikky" and "tikky_sad" both end as "tikki".
        if ("tikky".equals(normalized)) {
            return "tikki";
        }
        return normalized;
    }
}
