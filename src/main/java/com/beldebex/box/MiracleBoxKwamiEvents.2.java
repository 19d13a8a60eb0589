package com.beldebex.box;
import com.beldebex.bond.KwamiBond;
import com.beldebex.bond.KwamiBondOwnership;
import com.beldebex.bond.KwamiBondProvider;
import com.beldebex.bond.NastiaTransformCompatibility;
import com.beldebex.registry.BeldeBexTags;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(
    modid = "kwami_plus"
)
public final class MiracleBoxKwamiEvents {

   private static void toggleBoxEmergence(ServerPlayer player, KwamiMapping mapping) {
      player.getCapability(KwamiBondProvider.KWAMI_BOND)
         .ifPresent((bond) -> _lambda$toggleBoxEmergence$8(mapping, player, (KwamiBond)bond));
   }

   /**
    * Every failure path sends a message to the player, so a call never ends silently.
    */
   private static void sendBoxKwamiHome(ServerLevel level, ServerPlayer player, BlockPos pos, KwamiMapping mapping) {
      Component name = kwamiDisplayComponent(mapping);
      LivingEntity kwami = findExistingBoxOutingKwami(level, pos, player.m_20148_(), mapping);
      if (kwami == null) {
         player.m_213846_(Component.m_237110_("message.kwami_plus.box_call.return_failed", new Object[]{name}));
      } else if (isBusyKwami(kwami)) {
         player.m_213846_(Component.m_237110_("message.kwami_plus.box_call.return_busy", new Object[]{name}));
      } else if (startReturningBoxKwamiToBox(level, kwami, pos, player.m_20148_(), mapping)) {
         player.m_213846_(Component.m_237110_("message.kwami_plus.box_call.returning", new Object[]{name}));
      } else {
         player.m_213846_(Component.m_237110_("message.kwami_plus.box_call.return_failed", new Object[]{name}));
      }
   }

   @SubscribeEvent
   public static void scanOwnedMiracleBoxes(TickEvent.PlayerTickEvent event) {
      if (event.phase == TickEvent.Phase.END && event.player instanceof ServerPlayer player) {
         // Runs only every 160 ticks, which is 8 seconds, to limit the cost of scanning block
         // entities.
         if (player.f_19797_ % 160 != 0 || !(player.m_9236_() instanceof ServerLevel serverLevel)) {
            return;
         }

         BlockPos center = player.m_20183_();
         boolean rememberedReturnBox = false;

         for (BlockPos pos : findOwnedBoxesNear(serverLevel, player, center)) {
            BlockState state = serverLevel.m_8055_(pos);
            BlockEntity blockEntity = serverLevel.m_7702_(pos);
            if (blockEntity != null && isMiracleBoxBlock(state)) {
               // Boxes come sorted nearest first, so the nearest one becomes the remembered return
               // box.
               if (!rememberedReturnBox) {
                  rememberReturnBox(player, serverLevel, pos);
                  rememberedReturnBox = true;
               }

               processMiracleBox(serverLevel, pos, state, blockEntity, player);
            }
         }
      }
   }

   // Collects the player's miracle boxes in loaded chunks around the center, nearest first.
   private static List<BlockPos> findOwnedBoxesNear(ServerLevel level, ServerPlayer player, BlockPos center) {
      List<BlockPos> found = new ArrayList<>();
      // Box search covers 16 blocks horizontally and 6 vertically. Each chunk range is widened by
      // 16 and shifted right by 4. For example, x=5 gives chunks -1 to 1.
      int minChunkX = center.m_123341_() - 16 >> 4;
      int maxChunkX = center.m_123341_() + 16 >> 4;
      int minChunkZ = center.m_123343_() - 16 >> 4;
      int maxChunkZ = center.m_123343_() + 16 >> 4;

      for (int chunkX = minChunkX; chunkX <= maxChunkX; chunkX++) {
         for (int chunkZ = minChunkZ; chunkZ <= maxChunkZ; chunkZ++) {
            // Only loaded chunks are read, so the scan never forces a chunk to load.
            if (level.m_7232_(chunkX, chunkZ)) {
               LevelChunk chunk = level.m_6325_(chunkX, chunkZ);

               // Copies the map because processing a box may change the chunk's block entities
               // during iteration.
               for (Map.Entry<BlockPos, BlockEntity> entry : Map.copyOf(chunk.m_62954_()).entrySet()) {
                  BlockPos pos = entry.getKey();
                  if (Math.abs(pos.m_123341_() - center.m_123341_()) <= 16
                     && Math.abs(pos.m_123343_() - center.m_123343_()) <= 16
                     && Math.abs(pos.m_123342_() - center.m_123342_()) <= 6
                     && isMiracleBoxBlock(level.m_8055_(pos))
                     && isOwnedBy(entry.getValue(), player.m_20148_())) {
                     found.add(pos.m_7949_());
                  }
               }
            }
         }
      }

      found.sort((first, second) -> Double.compare(distanceSqr(first, center), distanceSqr(second, center)));
      return found;
   }

   /**
    * Runs at LOWEST priority so it acts after other handlers have copied the player data.
    */
   @SubscribeEvent(priority = EventPriority.LOWEST)
   public static void recoverCompanionKwamisAfterDeath(PlayerEvent.Clone event) {
      if (event.isWasDeath() && event.getOriginal() instanceof ServerPlayer original && event.getEntity() instanceof ServerPlayer respawned && original.m_9236_() instanceof ServerLevel deathLevel) {
         respawned.getCapability(KwamiBondProvider.KWAMI_BOND)
            .ifPresent((bond) -> _lambda$recoverCompanionKwamisAfterDeath$10(original, respawned, deathLevel, (KwamiBond)bond));
      }
   }

   /**
    * Reapplies stolen-ownership tags every 5 ticks. A tag seen on a held miraculous is cached.
    * When no tag is present, the cached owner is written back to stacks and nearby kwamis that
    * lack one. The cache is cleared once that owner no longer blocks this player.
    */
   @SubscribeEvent
   public static void preserveStolenOwnershipOnConvertedMiraculouses(TickEvent.PlayerTickEvent event) {
      if (event.phase == TickEvent.Phase.END && event.player instanceof ServerPlayer player) {
         // These two run every tick, before the 5-tick throttle.
         applyPendingMiraculousHandoff(player);
         processPendingHungryTransformWarning(player);
         if (player.f_19797_ % 5 != 0) {
            return;
         }

         for (KwamiMapping mapping : KWAMI_MAPPINGS) {
            Optional<KwamiBondOwnership.Owner> taggedOwner = findBlockingOwnerOnMatchingMiraculouses(player, mapping);
            if (taggedOwner.isPresent()) {
               rememberCachedStolenOwner(player, mapping, taggedOwner.get());
            } else {
               Optional<KwamiBondOwnership.Owner> cachedOwner = readCachedStolenOwner(player, mapping);
               if (!cachedOwner.isEmpty()) {
                  if (!ownerBlocksPlayer(player, mapping.kwamiType(), cachedOwner.get())) {
                     clearCachedStolenOwner(player, mapping);
                  } else {
                     updateMatchingMiraculouses(player, mapping, stack -> writeBondOwnerIfMissing(stack, cachedOwner.get(), mapping));
                     tagNearbyKwamisIfMissing(player, mapping, cachedOwner.get());
                  }
               }
            }
         }
      }
   }

   /**
    * Tags a newly joining kwami with the stolen owner held by the nearest blocking player. The
    * duplicate checks and restoring from a held miraculous run first, and each of them can end
    * handling early.
    */
   @SubscribeEvent
   public static void preserveStolenOwnershipOnSpawnedKwami(EntityJoinLevelEvent event) {
      if (event.getLevel() instanceof ServerLevel level && event.getEntity() instanceof LivingEntity kwami) {
         ResourceLocation entityId = (ResourceLocation)ForgeRegistries.ENTITY_TYPES.getKey(kwami.m_6095_());
         KwamiMapping mapping = getMappingForKwami(entityId);
         if (mapping != null) {
            if (cancelDuplicateSpawnedCompanion(event, level, kwami, mapping)) {
               return;
            }

            // A restore can create a second copy under the same id, so duplicates are discarded
            // afterwards. The event is cancelled if another copy is preferred.
            if (restoreSpawnedKwamiFromNearbyMiraculous(level, kwami, mapping)) {
               cancelDuplicateMiraculousIdKwami(event, level, kwami, mapping);
               return;
            }

            if (cancelDuplicateMiraculousIdKwami(event, level, kwami, mapping)) {
               return;
            }

            // An owner already written on the kwami is never overwritten.
            if (KwamiBondOwnership.read(kwami.getPersistentData(), mapping.kwamiType()).isPresent()) {
               return;
            }

            ServerPlayer closestHolder = null;
            KwamiBondOwnership.Owner closestOwner = null;
            // 2304 is a squared distance, which is 48 blocks.
            double closestDistance = 2304.0;

            for (ServerPlayer player : level.m_6907_()) {
               double distance = player.m_20280_(kwami);
               // Uses <= so a later player at an equal distance replaces an earlier one.
               if (distance <= closestDistance) {
                  Optional<KwamiBondOwnership.Owner> owner = findBlockingOwnerOnMatchingMiraculouses(player, mapping)
                     .or(() -> readCachedStolenOwner(player, mapping));
                  if (!owner.isEmpty() && ownerBlocksPlayer(player, mapping.kwamiType(), owner.get())) {
                     closestHolder = player;
                     closestOwner = owner.get();
                     closestDistance = distance;
                  }
               }
            }

            if (closestHolder != null && closestOwner != null) {
               writeBondOwner(kwami.getPersistentData(), closestOwner, mapping);
               rememberCachedStolenOwner(closestHolder, mapping, closestOwner);
               // Marks the entity as changed so the new data gets synced.
               kwami.f_19864_ = true;
            }
         }
      }
   }

   /**
    * Binds a freshly spawned kwami to the nearest player, within 48 blocks, who holds a matching
    * miraculous or a bond for it. Kwamis that are couriers, box kwamis or already carrier-owned
    * are left alone.
    */
   private static boolean restoreSpawnedKwamiFromNearbyMiraculous(ServerLevel level, LivingEntity kwami, KwamiMapping mapping) {
      CompoundTag data = kwami.getPersistentData();
      if (hasActiveCourierData(data) || data.m_128471_("BeldeBexMiracleBoxKwami") || data.m_128403_("BeldeBexMiracleBoxOwner") || data.m_128403_("BeldeBexCarrierOwner")) {
         return false;
      }

      ServerPlayer closest = null;
      ItemStack closestStack = ItemStack.f_41583_;
      double closestDistance = 2304.0;

      for (ServerPlayer player : level.m_6907_()) {
         double distance = player.m_20280_(kwami);
         if (distance > closestDistance) {
            continue;
         }

         Optional<ItemStack> matchingStack = findMatchingMiraculousStack(player, mapping);
         boolean hasBond = playerHasBond(player, mapping);
         if (matchingStack.isEmpty() && !hasBond) {
            continue;
         }

         ItemStack stack = matchingStack.orElse(ItemStack.f_41583_);
         Optional<KwamiBondOwnership.Owner> owner = KwamiBondOwnership.read(stack.m_41783_(), mapping.kwamiType());
         // Skips a player whose matching stack is tagged as owned by someone else, so a stolen
         // miraculous does not claim the kwami.
         if (owner.isPresent() && !owner.get().ownerId().equals(player.m_20148_())) {
            continue;
         }

         // Without a bond, the stack must carry this player's bond snapshot or an owner tag before
         // it counts.
         if (!hasBond && !hasBondSnapshotFor(stack.m_41783_(), player) && owner.isEmpty()) {
            continue;
         }

         closest = player;
         closestStack = stack;
         closestDistance = distance;
      }

      if (closest == null) {
         return false;
      } else {
         ServerPlayer ownerPlayer = closest;
         // Stacks owned by another player are left untouched. The stack is then re-read so the
         // source tag reflects the owner just written.
         if (playerHasBond(ownerPlayer, mapping)) {
            updateMatchingMiraculouses(ownerPlayer, mapping, target -> {
               Optional<KwamiBondOwnership.Owner> lambdaOwner = KwamiBondOwnership.read(target.m_41783_(), mapping.kwamiType());
               if (lambdaOwner.isPresent() && !lambdaOwner.get().ownerId().equals(ownerPlayer.m_20148_())) {
                  return false;
               } else {
                  writeBondOwner(target, ownerPlayer, mapping);
                  return true;
               }
            });
            closestStack = findMatchingMiraculousStack(ownerPlayer, mapping).orElse(closestStack);
         }

         CompoundTag sourceTag = sourceTagForSpawnedKwami(level, ownerPlayer, kwami, mapping, closestStack);
         data.m_128379_("BeldeBexMiracleBoxKwami", false);
         data.m_128379_("BeldeBexReturningMiraculous", false);
         data.m_128379_("BeldeBexDeliveringMiraculous", false);
         data.m_128379_("BeldeBexRecallingToPlayer", false);
         data.m_128362_("BeldeBexCarrierOwner", ownerPlayer.m_20148_());
         data.m_128359_("BeldeBexKwamiType", mapping.kwamiType().toString());
         data.m_128473_("BeldeBexCarrierMissingSince");
         copyBondSnapshot(sourceTag, data);
         // Ownership recorded on the source tag takes priority over the player's own bond.
         Optional<KwamiBondOwnership.Owner> sourceOwner = KwamiBondOwnership.read(sourceTag, mapping.kwamiType());
         if (sourceOwner.isPresent()) {
            writeBondOwner(data, sourceOwner.get(), mapping);
         } else {
            if (playerHasBond(ownerPlayer, mapping)) {
               writeBondOwner(data, ownerPlayer, mapping);
            }
         }

         restoreBondSnapshot(ownerPlayer, kwami, mapping, sourceTag);
         setVanillaKwamiOwner(kwami, ownerPlayer);
         kwami.m_20242_(true);
         if (kwami instanceof Mob mob) {
            mob.m_21557_(false);
            mob.m_21530_();
            mob.m_21573_().m_26573_();
         }

         ownerPlayer.getCapability(KwamiBondProvider.KWAMI_BOND)
            .ifPresent(bond -> _lambda$restoreSpawnedKwamiFromNearbyMiraculous$15(mapping, kwami, ownerPlayer, (KwamiBond)bond));
         NastiaTransformCompatibility.markKwamiVisible(ownerPlayer, mapping.kwamiType(), isSadKwamiEntity(kwami));
         setAnimation(kwami, "fly");
         kwami.f_19864_ = true;
         return true;
      }
   }

   /**
    * Cancels a spawn that duplicates a companion the nearest matching holder already has. The
    * holder must be within 96 blocks, since 9216 is 96 squared. It only counts when the existing
    * companion has the same entity type.
    */
   private static boolean cancelDuplicateSpawnedCompanion(EntityJoinLevelEvent event, ServerLevel level, LivingEntity kwami, KwamiMapping mapping) {
      CompoundTag data = kwami.getPersistentData();
      if (!hasActiveCourierData(data) && !data.m_128471_("BeldeBexMiracleBoxKwami")) {
         ServerPlayer summoner = null;
         double summonerDistance = 9216.0;

         for (ServerPlayer player : level.m_6907_()) {
            double distance = player.m_20280_(kwami);
            if (distance < summonerDistance && hasMatchingMiraculous(player, mapping)) {
               summoner = player;
               summonerDistance = distance;
            }
         }

         if (summoner == null) {
            return false;
         } else {
            LivingEntity existing = findCarrierCompanionDuplicate(level, summoner, mapping, kwami);
            if (existing == null) {
               return false;
            } else if (existing.m_6095_() != kwami.m_6095_()) {
               return false;
            } else {
               // Clears the held item before cancelling so the discarded entity shows no item.
               setDisplayedHeldItem(kwami, ItemStack.f_41583_);
               event.setCanceled(true);
               return true;
            }
         }
      } else {
         return false;
      }
   }

   private static boolean cancelDuplicateMiraculousIdKwami(EntityJoinLevelEvent event, ServerLevel level, LivingEntity kwami, KwamiMapping mapping) {
      if (discardDuplicateMiraculousIdKwami(level, kwami, mapping)) {
         event.setCanceled(true);
         return true;
      } else {
         return false;
      }
   }

   private static boolean discardDuplicateMiraculousIdKwami(ServerLevel level, LivingEntity kwami, KwamiMapping mapping) {
      return discardDuplicateMiraculousIdKwami(level, kwami, mapping, false);
   }

   /**
    * Returns true when the joining kwami should be dropped because another entity with the same
    * miraculous id is kept instead. With keepThisOne, the given kwami survives unless an active
    * courier or a form change decides otherwise.
    */
   private static boolean discardDuplicateMiraculousIdKwami(ServerLevel level, LivingEntity kwami, KwamiMapping mapping, boolean keepThisOne) {
      CompoundTag data = kwami.getPersistentData();
      if (!data.m_128403_("BeldeBexMiraculousId")) {
         return false;
      } else {
         UUID miraculousId = data.m_128342_("BeldeBexMiraculousId");
         List<LivingEntity> matches = new ArrayList<>();
         matches.add(kwami);

         // Scans every dimension, so a copy left in another level is also found and discarded.
         for (ServerLevel serverLevel : level.m_7654_().m_129785_()) {
            for (Entity entity : serverLevel.m_8583_()) {
               if (entity instanceof LivingEntity other && other != kwami && isSameMiraculousIdKwami(other, mapping, miraculousId)) {
                  matches.add(other);
               }
            }
         }

         // The list always holds the kwami itself, so a size of 1 means no duplicate was found.
         if (matches.size() <= 1) {
            return false;
         } else {
            // A kwami with active courier data always wins over every other copy. Among several
            // couriers the one with the higher score wins, then the earlier spawn time, then the
            // lower UUID.
            LivingEntity activeCourier = null;

            for (LivingEntity candidate : matches) {
               if (hasActiveCourierData(candidate.getPersistentData())
                  && (activeCourier == null || isPreferredMiraculousIdKwami(level, candidate, activeCourier, mapping))) {
                  activeCourier = candidate;
               }
            }

            if (activeCourier != null) {
               for (LivingEntity duplicate : matches) {
                  if (duplicate != activeCourier) {
                     discardDuplicateKwami(duplicate);
                  }
               }

               // True only when the survivor is some other entity, so the caller cancels the join
               // of this one.
               return activeCourier != kwami;
            } else {
               // A copy of a different entity type with the same id means the kwami changed form.
               // The incoming form is kept and every older form is discarded.
               boolean stateReplacement = matches.stream().anyMatch(existing -> existing != kwami && existing.m_6095_() != kwami.m_6095_());
               if (stateReplacement) {
                  for (LivingEntity outgoingForm : matches) {
                     if (outgoingForm != kwami) {
                        discardDuplicateKwami(outgoingForm);
                     }
                  }

                  // False so the new form still joins the level.
                  return false;
               } else {
                  LivingEntity preferred = kwami;
                  // With keepThisOne the preference loop is skipped, so the given kwami is the one
                  // kept.
                  if (!keepThisOne) {
                     for (LivingEntity candidate : matches) {
                        if (isPreferredMiraculousIdKwami(level, candidate, preferred, mapping)) {
                           preferred = candidate;
                        }
                     }
                  }

                  for (LivingEntity duplicate : matches) {
                     if (duplicate != preferred) {
                        discardDuplicateKwami(duplicate);
                     }
                  }

                  return preferred != kwami;
               }
            }
         }
      }
   }

   private static boolean isSameMiraculousIdKwami(LivingEntity kwami, KwamiMapping mapping, UUID miraculousId) {
      if (kwami.m_6084_() && BeldeBexTags.isSupportedKwami(kwami.m_6095_())) {
         ResourceLocation entityId = (ResourceLocation)ForgeRegistries.ENTITY_TYPES.getKey(kwami.m_6095_());
         KwamiMapping otherMapping = getMappingForKwami(entityId);
         CompoundTag data = kwami.getPersistentData();
         return otherMapping != null
            && otherMapping.kwamiType().equals(mapping.kwamiType())
            && data.m_128403_("BeldeBexMiraculousId")
            && data.m_128342_("BeldeBexMiraculousId").equals(miraculousId);
      } else {
         return false;
      }
   }

   /**
    * Order used to pick which copy of a kwami id survives. Higher score wins, then the lower
    * BeldeBexSpawnTime, then the lower UUID. The last step makes the choice deterministic when
    * both earlier values tie, including when neither tag is present and both read as 0.
    */
   private static boolean isPreferredMiraculousIdKwami(ServerLevel level, LivingEntity candidate, LivingEntity current, KwamiMapping mapping) {
      int candidateScore = miraculousIdKwamiScore(level, candidate, mapping);
      int currentScore = miraculousIdKwamiScore(level, current, mapping);
      if (candidateScore != currentScore) {
         return candidateScore > currentScore;
      } else {
         long candidateSpawnTime = candidate.getPersistentData().m_128454_("BeldeBexSpawnTime");
         long currentSpawnTime = current.getPersistentData().m_128454_("BeldeBexSpawnTime");
         if (candidateSpawnTime != currentSpawnTime) {
            return candidateSpawnTime < currentSpawnTime;
         } else {
            return candidate.m_20148_().compareTo(current.m_20148_()) < 0;
         }
      }
   }

   /**
    * The weights are spaced so a higher-ranked trait outranks every lower trait combined. The
    * lower traits add up to 250+100+75+10 = 435, which is less than 600 for a carrier owner. So a
    * courier (1000) beats a bonded entity (800), which beats a carrier-owned one (600).
    */
   private static int miraculousIdKwamiScore(ServerLevel level, LivingEntity kwami, KwamiMapping mapping) {
      CompoundTag data = kwami.getPersistentData();
      int score = 0;
      if (hasActiveCourierData(data)) {
         score += 1000;
      }

      if (isKnownBondEntity(level, kwami, mapping)) {
         score += 800;
      }

      if (data.m_128403_("BeldeBexCarrierOwner")) {
         score += 600;
      }

      if (data.m_128471_("BeldeBexMiracleBoxKwami")) {
         score += 250;
      }

      if (data.m_128403_("BeldeBexMiracleBoxOwner")) {
         score += 100;
      }

      if (data.m_128441_("BeldeBexReturnItem") || data.m_128441_("BeldeBexRetrieveMiraculous")) {
         score += 75;
      }

      if (kwami.m_6084_()) {
         score += 10;
      }

      return score;
   }

   /**
    * Checks every online player's bond for this kwami's UUID, not only players in this level.
    */
   private static boolean isKnownBondEntity(ServerLevel level, LivingEntity kwami, KwamiMapping mapping) {
      for (ServerPlayer player : level.m_7654_().m_6846_().m_11314_()) {
         boolean known = (Boolean)player.getCapability(KwamiBondProvider.KWAMI_BOND)
            .resolve()
            .flatMap(bond -> bond.getBond(mapping.kwamiType()))
            .map(entry -> entry.entityId() != null && entry.entityId().equals(kwami.m_20148_()))
            .orElse(false);
         if (known) {
            return true;
         }
      }

      return false;
   }

   private static boolean isKnownBondEntity(ServerPlayer player, LivingEntity kwami, KwamiMapping mapping) {
      return player.getCapability(KwamiBondProvider.KWAMI_BOND)
         .resolve()
         .flatMap(bond -> bond.getBond(mapping.kwamiType()))
         .map(entry -> entry.entityId() != null && entry.entityId().equals(kwami.m_20148_()))
         .orElse(false);
   }
}
