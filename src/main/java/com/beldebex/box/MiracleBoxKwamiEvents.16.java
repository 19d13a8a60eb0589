package com.beldebex.box;
import com.beldebex.bond.KwamiBond;
import com.beldebex.bond.KwamiBondNetwork;
import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;
import net.mcreator.nastyasmiraclestonesmod.init.NastyasMiracleStonesModModItems;
import net.mcreator.nastyasmiraclestonesmod.network.NastyasMiracleStonesModModVariables;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "kwami_plus")
public final class MiracleBoxKwamiEvents {
    private static void applySnakeCamoPreference(
            NastyasMiracleStonesModModVariables.PlayerVariables variables,
            String storedCamoPreference
    ) {
        // A null or blank preference leaves every field unchanged rather than resetting it to 0.
        if (storedCamoPreference == null || storedCamoPreference.isBlank()) {
            return;
        }

        String normalized = normalizeCamoPreference(storedCamoPreference);
        // Named snake colours map to fixed numeric slots. Any other text is tried as a number, so
        // "3" and "red" both give 3.0. Text that is neither keeps the player's current value.
        double mappedValue = switch (normalized) {
            case "classic", "green" -> 0D;
            case "blue" -> 1D;
            case "black" -> 2D;
            case "red" -> 3D;
            case "orange" -> 4D;
            case "pink" -> 5D;
            case "light_blue", "l_blue" -> 6D;
            case "gray", "grey" -> 7D;
            case "chloe" -> 8D;
            case "gabriel", "gabe" -> 9D;
            case "felix" -> 10D;
            case "zoe" -> 11D;
            default -> parseSnakeCamoPreference(normalized, variables.snake_camo_pref);
        };

        // The snake preference is written to both the camo and the active fields, so the two stay
        // equal after every successful mapping.
        variables.snake_camo_pref = mappedValue;
        variables.snake_active_pref = mappedValue;
    }

    private static void applySpiderCamoPreference(
            NastyasMiracleStonesModModVariables.PlayerVariables variables,
            String storedCamoPreference
    ) {
        if (storedCamoPreference == null || storedCamoPreference.isBlank()) {
            return;
        }

        String normalized = normalizeCamoPreference(storedCamoPreference);
        // Spider maps only its own colour names. Anything else falls back to numeric parsing, with
        // the current spider_camo as the fallback.
        double mappedValue = switch (normalized) {
            case "classic", "blue" -> 0D;
            case "gold", "yellow" -> 1D;
            case "purple" -> 2D;
            default -> parseSnakeCamoPreference(normalized, variables.spider_camo);
        };

        variables.spider_camo = mappedValue;
    }

    /**
     * The spider mapping reuses this parser too. Input that is not numeric returns the fallback
     * unchanged instead of throwing.
     */
    private static double parseSnakeCamoPreference(String normalized, double fallback) {
        try {
            return Double.parseDouble(normalized);
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    private static void applyEquippedMiraculousVariables(
            ItemStack stack,
            ResourceLocation kwamiType,
            ServerPlayer player,
            NastyasMiracleStonesModModVariables.PlayerVariables variables
    ) {
        // The camo preference is copied onto a variable only when it is non-blank, so a stack
        // without one keeps the player's earlier choice.
        String camoPreference = camoPreferenceForStack(stack);
        switch (kwamiType.m_135815_()) {
            case "tikki" -> {
                variables.ladybug_miraculous_equiped = true;
                if (!camoPreference.isBlank()) variables.ladybug_camo_pref = camoPreference;
            }
            case "plagg" -> {
                variables.cat_mirac_equiped = true;
                if (!camoPreference.isBlank()) variables.cat_camo_pref = camoPreference;
            }
            case "nooroo" -> {
                variables.butterfly_miraculous_equiped = true;
                if (!camoPreference.isBlank()) variables.butterfly_camo_pref = camoPreference;
            }
            case "trixx" -> {
                variables.fox_equiped = true;
                if (!camoPreference.isBlank()) variables.fox_camo_pref = camoPreference;
            }
            case "pollen" -> {
                variables.bee_equiped = true;
                if (!camoPreference.isBlank()) variables.bee_camo_pref = camoPreference;
            }
            case "wayzz" -> {
                variables.turtle_equiped = true;
                if (!camoPreference.isBlank()) variables.turtle_camo_pref = camoPreference;
            }
            case "duusu" -> {
                variables.peacock_equiped = true;
                if (!camoPreference.isBlank()) variables.peacock_camo_pref = camoPreference;
            }
            // This kwami sets no equipped flag here, only its camo preference.
            case "luuna" -> {
                if (!camoPreference.isBlank()) {
                    variables.wolf_camo_pref = camoPreference;
                }
            }
            // This kwami copies no camo preference, only the equipped flag.
            case "mei_shi" -> variables.meishi_camo_equiped = true;
            case "croaak" -> {
                variables.toad_mirac_equiped = true;
                if (!camoPreference.isBlank()) variables.toad_camo_pref = camoPreference;
            }
            case "sass" -> {
                variables.snake_camo_equiped = true;
                applySnakeCamoPreference(variables, camoPreference);
            }
            // This kwami sets no equipped flag here; only its numeric camo is updated.
            case "wexx" -> applySpiderCamoPreference(variables, camoPreference);
            default -> {
            }
        }

        // The main miraculous is overwritten only by a non-blank name. The variables are synced to
        // the client last, after every field has been changed.
        String mainMiraculous = mainMiraculousName(kwamiType);
        if (!mainMiraculous.isBlank()) {
            variables.main_miraculous = mainMiraculous;
        }
        variables.syncPlayerVariables(player);
    }

    private static void resetEquippedMiraculousVariables(
            ResourceLocation kwamiType,
            ServerPlayer player,
            NastyasMiracleStonesModModVariables.PlayerVariables variables
    ) {
        // Some kwamis also clear their active-state flag alongside the equipped flag. Camo
        // preferences are kept on purpose so that the next equip restores them.
        switch (kwamiType.m_135815_()) {
            case "tikki" -> variables.ladybug_miraculous_equiped = false;
            case "plagg" -> variables.cat_mirac_equiped = false;
            case "nooroo" -> variables.butterfly_miraculous_equiped = false;
            case "trixx" -> variables.fox_equiped = false;
            case "pollen" -> {
                variables.bee_equiped = false;
                variables.bee_miraculous_active_equiped = false;
            }
            case "wayzz" -> {
                variables.turtle_equiped = false;
                variables.turtle_miraculous_active_equiped = false;
            }
            case "duusu" -> {
                variables.peacock_equiped = false;
                variables.peacock_active_equiped = false;
            }
            case "mei_shi" -> {
                variables.meishi_camo_equiped = false;
                variables.meishi_act = false;
            }
            case "croaak" -> variables.toad_mirac_equiped = false;
            case "sass" -> {
                variables.snake_camo_equiped = false;
                variables.snake_damage_equiped = false;
            }
            case "wexx" -> {
            }
            default -> {
            }
        }

        // The main miraculous is cleared only if it still names this kwami, so a different main
        // miraculous set in the meantime is kept.
        if (mainMiraculousMatches(variables.main_miraculous, kwamiType)) {
            variables.main_miraculous = "";
        }
        variables.syncPlayerVariables(player);
    }

    private static void applyBondSnapshot(
            LivingEntity living,
            KwamiMapping mapping,
            int bondPercent,
            CompoundTag persistentData,
            ServerPlayer player,
            KwamiBond bondRegistry
    ) {
        // Without a living entity, the kwami type's path stands in as the name and the entity id
        // is passed as null.
        String kwamiName = living == null ? mapping.kwamiType().m_135815_() : living.m_5446_().getString();
        int existingBond = bondRegistry.getBondPercent(mapping.kwamiType());
        // A strictly higher snapshot overwrites the bond. An equal or lower one only relinks the
        // live entity's id and name, and it does nothing when there is no entity.
        if (existingBond < bondPercent) {
            bondRegistry.setBond(mapping.kwamiType(), living == null ? null : living.m_20148_(), kwamiName, bondPercent);
        } else if (living != null) {
            bondRegistry.updateKnownKwamiEntity(mapping.kwamiType(), living.m_20148_(), kwamiName);
        }

        // The stored bond never decreases: the higher of the registry value and the snapshot wins,
        // and snapshot settings are applied only at 50 percent or more. For example, a registry
        // value of 60 and a snapshot of 40 give 60, so the settings still apply.
        int finalBond = Math.max(existingBond, bondPercent);
        if (finalBond >= 50) {
            // No-clip defaults to enabled when the snapshot did not store it
            boolean noClip = !persistentData.m_128441_("BeldeBexBondSnapshotNoClip") || persistentData.m_128471_("BeldeBexBondSnapshotNoClip");
            // Follow has no such default; a missing follow key reads as false.
            bondRegistry.updateSettings(mapping.kwamiType(), noClip, persistentData.m_128471_("BeldeBexBondSnapshotFollow"));
        }
        KwamiBondNetwork.syncTo(player, bondRegistry);
    }

    private static void relinkHungryKwamiBond(KwamiMapping mapping, LivingEntity kwami, ServerPlayer player, KwamiBond bondRegistry) {
        bondRegistry.updateKnownKwamiEntity(mapping.kwamiType(), kwami.m_20148_(), kwami.m_5446_().getString());
        KwamiBondNetwork.syncTo(player, bondRegistry);
    }

    private static void relinkRealmRestoredKwamiBond(
            KwamiMapping mapping,
            LivingEntity kwami,
            ServerPlayer player,
            KwamiBond bondRegistry
    ) {
        // Without an existing bond, a restored kwami is neither relinked nor claimed.
        if (!bondRegistry.hasBond(mapping.kwamiType())) return;
        bondRegistry.updateKnownKwamiEntity(mapping.kwamiType(), kwami.m_20148_(), kwami.m_5446_().getString());
        claimBondOwnership(player, mapping.kwamiType(), kwami);
        KwamiBondNetwork.syncTo(player, bondRegistry);
    }

    private static Boolean isBoxEmergenceEnabled(KwamiMapping mapping, KwamiBond bondRegistry) {
        return bondRegistry.isBoxEmergenceEnabled(mapping.kwamiType());
    }

    private static void relinkDeliveredKwamiBond(
            KwamiMapping mapping,
            LivingEntity kwami,
            ServerPlayer player,
            Optional<?> boxBoundOwner,
            KwamiBond bondRegistry
    ) {
        bondRegistry.updateKnownKwamiEntity(mapping.kwamiType(), kwami.m_20148_(), kwami.m_5446_().getString());
        KwamiBondNetwork.syncTo(player, bondRegistry);
        // Ownership is claimed only when the box has no bound owner. No-clip follows the stored
        // bond setting, and both steps are skipped if no bond exists.
        bondRegistry.getBond(mapping.kwamiType()).ifPresent(bond -> {
            if (boxBoundOwner.isEmpty()) {
                claimBondOwnership(player, mapping.kwamiType(), kwami);
            }
            kwami.f_19794_ = bond.noClipEnabled();
        });
    }

    private static void relinkCompanionKwamiBond(
            KwamiMapping mapping,
            LivingEntity kwami,
            ServerPlayer player,
            KwamiBond bondRegistry
    ) {
        bondRegistry.updateKnownKwamiEntity(mapping.kwamiType(), kwami.m_20148_(), kwami.m_5446_().getString());
        KwamiBondNetwork.syncTo(player, bondRegistry);
    }

    private static void sendHungryTransformWarning(ServerPlayer player, NastyasMiracleStonesModModVariables.PlayerVariables variables) {
        ResourceLocation hungryKwamiType = activeHungryKwamiForTransform(variables);
        // Nothing is sent when no active kwami is hungry. A kwami type without a mapping is shown
        // under the generic name "Kwami".
        if (hungryKwamiType == null) {
            return;
        }

        KwamiMapping mapping = getMappingForKwami(hungryKwamiType);
        String miraculousName = mapping == null ? "Kwami" : kwamiDisplayName(mapping);
        player.m_213846_(Component.m_237113_(miraculousName + ": ")
                .m_130940_(ChatFormatting.RED)
                .m_7220_(Component.m_237113_("I'm hungry.").m_130940_(ChatFormatting.RED)));
    }

    private static void relinkMatchedKwamiBond(
            KwamiMapping mapping,
            LivingEntity kwami,
            ServerPlayer player,
            KwamiBond bondRegistry
    ) {
        bondRegistry.updateKnownKwamiEntity(mapping.kwamiType(), kwami.m_20148_(), kwami.m_5446_().getString());
        KwamiBondNetwork.syncTo(player, bondRegistry);
    }

    private static void relinkSpawnedKwamiBond(
            KwamiMapping mapping,
            LivingEntity kwami,
            ServerPlayer ownerPlayer,
            KwamiBond bondRegistry
    ) {
        bondRegistry.updateKnownKwamiEntity(mapping.kwamiType(), kwami.m_20148_(), kwami.m_5446_().getString());
        // The spawned entity takes its no-clip state from the bond, if there is one.
        bondRegistry.getBond(mapping.kwamiType()).ifPresent(bond -> kwami.f_19794_ = bond.noClipEnabled());
        KwamiBondNetwork.syncTo(ownerPlayer, bondRegistry);
    }

    private static void recallBondedKwamisAfterDeath(
            ServerPlayer original,
            ServerPlayer respawned,
            ServerLevel level,
            KwamiBond bondRegistry
    ) {
        for (KwamiBond.Entry bond : bondRegistry.getBonds()) {
            KwamiMapping mapping = getMappingForKwami(bond.kwamiType());
            // Bonds whose kwami type has no mapping, or that the player may not keep after death,
            // are skipped. A kwami that cannot be found is skipped silently.
            if (mapping == null || !playerCanKeepKwamiAfterDeath(original, respawned, mapping)) {
                continue;
            }

            LivingEntity kwami = findDeathRecoveryKwami(level, original, mapping, bond.entityId());
            if (kwami != null) {
                startDeathRecoveryRecall(level, respawned, kwami, mapping);
            }
        }
    }

    private static void flipBoxEmergence(KwamiMapping mapping, ServerPlayer player, KwamiBond bondRegistry) {
        // This toggles the stored flag, syncs it to the client, and then tells the player the new
        // state.
        boolean enabled = !bondRegistry.isBoxEmergenceEnabled(mapping.kwamiType());
        bondRegistry.setBoxEmergenceEnabled(mapping.kwamiType(), enabled);
        KwamiBondNetwork.syncTo(player, bondRegistry);
        player.m_213846_(Component.m_237110_(
                enabled
                        ? "message.kwami_plus.box_call.emergence_enabled"
                        : "message.kwami_plus.box_call.emergence_disabled",
                kwamiDisplayComponent(mapping)
        ));
    }

    private record KwamiMapping(
            Supplier<? extends Item> item,
            Supplier<? extends EntityType<?>> entityType,
            ResourceLocation kwamiType,
            boolean boxCompatible,
            List<TagKey<Item>> favoriteFoodTags,
            List<Supplier<? extends Item>> favoriteFoods
    ) {
        private KwamiMapping(
                Supplier<? extends Item> item,
                Supplier<? extends EntityType<?>> entityType,
                ResourceLocation kwamiType,
                boolean boxCompatible,
                List<Supplier<? extends Item>> favoriteFoods
        ) {
            // Kwamis built without food tags get an immutable empty tag list.
            this(item, entityType, kwamiType, boxCompatible, List.of(), favoriteFoods);
        }

        private boolean matchesActive(ItemStack stack) {
            return stack.m_150930_(item.get());
        }

        private ItemStack activeBoxStack(ItemStack stack) {
            ItemStack activeStack = new ItemStack(item.get());
            // The source tag is copied so that the new stack never shares NBT with the original. A
            // tag is attached only when it ends up non-empty, and the count is forced to 1.
            CompoundTag tag = stack.m_41782_() ? stack.m_41783_().m_6426_() : new CompoundTag();
            MiracleBoxKwamiEvents.rememberSourceMiraculous(tag, stack);
            MiracleBoxKwamiEvents.ensureMiraculousIdentity(tag);
            if (!tag.m_128431_().isEmpty()) {
                activeStack.m_41751_(tag);
            }
            activeStack.m_41764_(1);
            return activeStack;
        }

        private ItemStack curioStack(ItemStack stack, ServerPlayer player) {
            ItemStack curioStack = new ItemStack(curioItem(stack, player));
            CompoundTag tag = stack.m_41782_() ? stack.m_41783_().m_6426_() : new CompoundTag();
            // The source is recorded against the newly built curio stack, unlike in
            // activeBoxStack, which passes the incoming stack.
            MiracleBoxKwamiEvents.rememberSourceMiraculous(tag, curioStack);
            MiracleBoxKwamiEvents.ensureMiraculousIdentity(tag);
            if (!tag.m_128431_().isEmpty()) {
                curioStack.m_41751_(tag);
            }
            curioStack.m_41764_(1);
            return curioStack;
        }

        /**
         * The curio item is chosen in this order: a source miraculous remembered on the stack,
         * then the stack's own camo preference, then the player's current preference, then the
         * default item for the kwami type.
         */
        private Item curioItem(ItemStack stack, ServerPlayer player) {
            Item sourceMiraculous = MiracleBoxKwamiEvents.sourceMiraculousItem(stack, this);
            if (sourceMiraculous != null) return sourceMiraculous;

            CompoundTag stackTag = stack.m_41782_() ? stack.m_41783_() : null;
            String camoPreference = stackTag == null ? "" : stackTag.m_128461_("BeldeBexMiraculousCamoPref");
            if (camoPreference.isBlank()) {
                camoPreference = currentCamoPreference(player, kwamiType.m_135815_());
            }

            Item preferredItem = itemForCamoPreference(kwamiType.m_135815_(), camoPreference);
            if (preferredItem != null) return preferredItem;

            return defaultCurioItem();
        }

        private Item defaultCurioItem() {
            return switch (kwamiType.m_135815_()) {
                case "tikki" -> (Item) NastyasMiracleStonesModModItems.LADYBUG_MIRACULOUS_RED.get();
                case "plagg" -> (Item) NastyasMiracleStonesModModItems.BLACK_RING.get();
                case "nooroo" -> (Item) NastyasMiracleStonesModModItems.BUTTERFLY_MIRACULOUS_MARINETTE.get();
                case "duusu" -> (Item) NastyasMiracleStonesModModItems.PEACOCK_MIRACULOUS_CAMO.get();
                case "trixx" -> (Item) NastyasMiracleStonesModModItems.FOX_MIRACULOUS_ORANGE.get();
                case "pollen" -> (Item) NastyasMiracleStonesModModItems.MIRACULOUS_BEE_CAMO.get();
                case "wayzz" -> (Item) NastyasMiracleStonesModModItems.TURTLE_MIRACULOUS_CAMO.get();
                case "luuna" -> (Item) NastyasMiracleStonesModModItems.WOLF_MIRACULOUS_BLUE.get();
                case "mei_shi" -> (Item) NastyasMiracleStonesModModItems.SPIRIT_MIRACULOUS_CAMO.get();
                case "croaak" -> (Item) NastyasMiracleStonesModModItems.TOAD_CAMO.get();
                case "sass" -> (Item) NastyasMiracleStonesModModItems.SNAKE_BRACELET.get();
                case "wexx" -> (Item) NastyasMiracleStonesModModItems.SPIDER_MIRACULOUS_CAMO.get();
                default -> item.get();
            };
        }

        /**
         * This returns -1 for kwami types that have no classic box slot. Slot 9 is not assigned
         * here.
         */
        private int classicBoxSlot() {
            return switch (kwamiType.m_135815_()) {
                case "tikki" -> 0;
                case "plagg" -> 1;
                case "nooroo" -> 2;
                case "trixx" -> 3;
                case "pollen" -> 4;
                case "wayzz" -> 5;
                case "duusu" -> 6;
                case "sass" -> 7;
                case "luuna" -> 8;
                case "wexx" -> 10;
                case "croaak" -> 11;
                default -> -1;
            };
        }

        private boolean matches(ItemStack stack) {
            if (matchesActive(stack)) {
                return true;
            }

            // Apart from an exact active-item match, only items from the Nastya's Miracle Stones
            // mod namespace are accepted. They are matched by registry path prefix, suffix or
            // exact name per kwami type.
            ResourceLocation itemId = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
            if (itemId == null || !"nastyas_miracle_stones_mod".equals(itemId.m_135827_())) {
                return false;
            }

            String path = itemId.m_135815_();
            return switch (kwamiType.m_135815_()) {
                // The exact names are matched as written, including "orange_earings" and
                // "yellow_errings".
                case "tikki" -> path.startsWith("ladybug_miraculous_")
                        || path.equals("blackearrings")
                        || path.equals("white_earrings")
                        || path.equals("orange_earings")
                        || path.equals("red_earrings")
                        || path.equals("yellow_errings")
                        || path.equals("green_earrings")
                        || path.equals("cyan_earrings")
                        || path.equals("blue_earrings")
                        || path.equals("purple_earrings");
                case "plagg" -> path.startsWith("cat_miraculous_")
                        || path.equals("silver_ring")
                        || path.equals("black_ring")
                        || path.equals("red_ring")
                        || path.equals("orange_ring")
                        || path.equals("yellow_ring")
                        || path.equals("green_ring")
                        || path.equals("balance_ring")
                        || path.equals("blue_ring")
                        || path.equals("purple_ring");
                case "nooroo" -> path.equals("active_butterfly_miraculous")
                        || path.startsWith("butterfly_miraculous_");
                case "duusu" -> path.equals("active_peacock_miraculous")
                        || path.equals("peacock_miraculous_camo")
                        || path.equals("peacockbrooch");
                case "trixx" -> path.equals("active_fox_miraculous")
                        || path.startsWith("fox_miraculous_")
                        || path.endsWith("_fox_pendant");
                case "pollen" -> path.equals("active_bee_miraculous")
                        || path.equals("miraculous_bee_camo");
                case "wayzz" -> path.equals("active_turtle_miraculous")
                        || path.equals("turtle_miraculous_camo");
                case "luuna" -> path.startsWith("wolf_miraculous_");
                case "mei_shi" -> path.equals("spirit_miraculous")
                        || path.equals("spirit_miraculous_camo");
                case "croaak" -> path.equals("active_toad_miraculous")
                        || path.equals("toad_camo");
                case "sass" -> path.equals("active_snake_miraculous")
                        || path.equals("snake_bracelet")
                        || path.equals("snake_miraculous_camo");
                case "wexx" -> path.equals("active_spider_miraculous")
                        || path.equals("spider_miraculous_camo");
                default -> false;
            };
        }
    }

    @FunctionalInterface
    private interface StackOwnerUpdater {
        boolean update(ItemStack stack);
    }

    private record EquippedMiraculous(ItemStack stack, KwamiMapping mapping) {}

    private record HeldMiraculous(InteractionHand hand, ItemStack stack, KwamiMapping mapping) {}

    private record FoodChest(BlockPos pos) {}
}
