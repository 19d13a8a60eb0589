/*
 * Server-side Forge handlers giving supported kwami entities their bond, perch, freeze, retrieval
 * and follow behaviour. Bonds live in a player capability that is attached to players, copied on
 * clone and synced on login, respawn and dimension change. Interactions go through
 * handleKwamiInteraction to treats, essence feeding, perching or a settings menu. Each kwami tick
 * runs updateKwamiBehavior, where the first stage that claims the tick wins: courier lingering,
 * perching, freezing, miraculous retrieval or box return, long-range storing, then orbiting or
 * hovering. Per-kwami state sits in persistent data under BeldeBex keys, while three static maps
 * hold per-server state that is emptied on server stop.
 */
package com.beldebex.bond;

import com.beldebex.BeldeBex;
import com.beldebex.ancient.AncientKwamiControlEvents;
import com.beldebex.box.MiracleBoxKwamiEvents;
import com.beldebex.kwagatama.KwagatamaItem;
import com.beldebex.kwagatama.KwagatamaLink;
import com.beldebex.kwami.CarriedKwamiEvents;
import com.beldebex.kwami.KwamiAmbientBehavior;
import com.beldebex.kwami.KwamiAnimations;
import com.beldebex.kwami.KwamiNoClipSafety;
import com.beldebex.realm.KwamiRealmEvents;
import com.beldebex.registry.BeldeBexTags;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.mcreator.nastyasmiraclestonesmod.init.NastyasMiracleStonesModModGameRules;
import net.mcreator.nastyasmiraclestonesmod.network.NastyasMiracleStonesModModVariables;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.event.AttachCapabilitiesEvent;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.item.ItemTossEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.EntityItemPickupEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Subscribed to the Forge event bus under the kwami_plus mod id; every handler is static, and the
 * private constructor keeps the class from being instantiated.
 */
@Mod.EventBusSubscriber(modid = "kwami_plus")
public final class KwamiBondEvents {
   /**
    * Keys in each kwami's persistent data. FROZEN marks a frozen kwami; FROZEN_GROUNDED records
    * that holdFrozen already found ground, so placeFrozenOnGround only moves it again after
    * drifting. The methods below write these keys as string literals rather than through the
    * constants, so any rename has to touch both.
    */
   private static final String FROZEN_KEY = "BeldeBexFrozen";
   private static final String FROZEN_GROUNDED_KEY = "BeldeBexFrozenGrounded";
   /**
    * RETRIEVE_STACK holds the carried miraculous as a saved item compound, and RETRIEVE_ITEM holds
    * the UUID of the item entity being flown to; when both exist the carried stack wins. The
    * LAST_X/Y/Z, LAST_DISTANCE and STUCK_TICKS keys are the stall detector's memory and are
    * removed together by clearRetrievalMovementMemory.
    */
   private static final String RETRIEVE_STACK_KEY = "BeldeBexRetrieveMiraculous";
   private static final String RETRIEVE_ITEM_KEY = "BeldeBexRetrieveMiraculousItem";
   private static final String RETRIEVE_LAST_X_KEY = "BeldeBexRetrieveLastX";
   private static final String RETRIEVE_LAST_Y_KEY = "BeldeBexRetrieveLastY";
   private static final String RETRIEVE_LAST_Z_KEY = "BeldeBexRetrieveLastZ";
   private static final String RETRIEVE_LAST_DISTANCE_KEY = "BeldeBexRetrieveLastDistance";
   private static final String RETRIEVE_STUCK_TICKS_KEY = "BeldeBexRetrieveStuckTicks";
   /**
    * These carrier keys are only removed in this class, by suspendCarrierCompanionForRetrieval
    * when retrieval work exists.
    */
   private static final String CARRIER_OWNER_KEY = "BeldeBexCarrierOwner";
   private static final String CARRIER_MISSING_SINCE_KEY = "BeldeBexCarrierMissingSince";
   /**
    * Perch keys: owner UUID, slot index 0 to 2, and who added the perch and at which game time,
    * which wasJustPerchedBy compares so an interaction in the same tick does not undo a fresh
    * perch.
    */
   private static final String PERCH_OWNER_KEY = "BeldeBexPerchOwner";
   private static final String PERCH_SLOT_KEY = "BeldeBexPerchSlot";
   private static final String PERCH_ADDED_BY_KEY = "BeldeBexPerchAddedBy";
   private static final String PERCH_ADDED_TICK_KEY = "BeldeBexPerchAddedTick";
   /**
    * Bond percent added per essence offering, chosen by a uniformly random index, so repeated
    * values are likelier: 3 and 4 each fill 4 of the 19 entries while 8, 9 and 10 fill one each.
    * The entries sum to 102, an average gain of about 5.4 percent per offering.
    */
   private static final int[] OFFERING_BOND_PROGRESS_WEIGHTS = new int[]{3, 3, 3, 3, 4, 4, 4, 4, 5, 5, 5, 6, 6, 6, 7, 7, 8, 9, 10};
   /**
    * Area scans for loose miraculous items run only when tick count plus entity id is a multiple
    * of 10, which spreads different kwami across different ticks.
    */
   private static final int RETRIEVE_SCAN_INTERVAL_TICKS = 10;
   /**
    * Ready-time delay for tossed items: a kwami waits 100 ticks before fetching, while death drops
    * pass 0 and are ready at once.
    */
   private static final int RETRIEVE_PLAYER_DROP_GRACE_TICKS = 100;
   /**
    * Slot indices double as search order in firstOpenPerchSlot, so the left shoulder fills first
    * and the right shoulder last; PERCH_SLOT_COUNT bounds every validity check.
    */
   private static final int PERCH_SLOT_LEFT_SHOULDER = 0;
   private static final int PERCH_SLOT_HEAD = 1;
   private static final int PERCH_SLOT_RIGHT_SHOULDER = 2;
   private static final int PERCH_SLOT_COUNT = 3;
   /**
    * findGroundBelow checks at most this many blocks under the kwami, and never below the level's
    * minimum height.
    */
   private static final int FROZEN_GROUND_SEARCH_BLOCKS = 32;
   /**
    * Box inflation used by findNearestOwnedKwami, whose 2304.0 starting bound equals 48 × 48.
    */
   private static final double CONTROL_RANGE = 48.0;
   /**
    * Orbit height is ORBIT_LOW_HEIGHT plus a wave over the span up to player.m_20192_() +
    * ORBIT_HIGH_HEIGHT_PADDING, all measured from the player's y.
    */
   private static final double ORBIT_LOW_HEIGHT = 0.75;
   private static final double ORBIT_HIGH_HEIGHT_PADDING = 0.75;
   /**
    * Resting radius is 1.55 plus 0.18 per lane plus up to 0.08 of seeded jitter; while the player
    * moves it shrinks toward ORBIT_TRAVEL_RADIUS plus 0.08 per lane, e.g. lane 5 goes from about
    * 2.45 to 1.55. ORBIT_RADIUS_WAVE scales a slow in-and-out pulse on top.
    */
   private static final double ORBIT_INNER_RADIUS = 1.55;
   private static final double ORBIT_RING_SPACING = 0.18;
   private static final double ORBIT_RADIUS_WAVE = 0.11;
   /**
    * Per-tick horizontal player movement at which orbitPlayer treats the player as fully
    * travelling; slower movement gives a proportional 0 to 1 blend.
    */
   private static final double PLAYER_SPRINT_SPEED = 0.28;
   /**
    * Follow speed is playerSpeed × 1.9 + 0.08, clamped to 0.24..0.85; a player moving 0.28 per
    * tick gives 0.612, a still player 0.24.
    */
   private static final double ORBIT_BASE_SPEED = 0.24;
   private static final double ORBIT_SPEED_MARGIN = 1.9;
   private static final double ORBIT_MAX_SPEED = 0.85;
   private static final double ORBIT_TRAVEL_RADIUS = 1.15;
   private static final double ORBIT_TRAVEL_RING_SPACING = 0.08;
   /**
    * Above this travel fraction ambient wandering is cancelled and the kwami only tracks its orbit
    * point.
    */
   private static final double ORBIT_BUSY_TRAVEL = 0.25;
   /**
    * Lanes space kwami types around the circle in steps of 2π/11; unlisted types hash into lanes 0
    * to 10.
    */
   private static final int ORBIT_LANE_COUNT = 11;
   /**
    * Loose items are searched in the kwami's box grown by 10 and in the owner's box grown by 24;
    * 0.58 is the speed cap for every retrieval flight.
    */
   private static final double RETRIEVE_ITEM_RADIUS = 10.0;
   private static final double RETRIEVE_OWNER_RADIUS = 24.0;
   private static final double RETRIEVE_MOVE_SPEED = 0.58;
   /**
    * When the target is more than 64 blocks away and no player is close enough to see,
    * flyTowardRetrieval teleports the kwami to 12 blocks short of the target instead of flying.
    */
   private static final double RETRIEVE_LONG_DISTANCE_CATCHUP_DISTANCE = 64.0;
   private static final double RETRIEVE_LONG_DISTANCE_TARGET_GAP = 12.0;
   private static final double RETRIEVE_VISIBLE_FLIGHT_RADIUS = 96.0;
   private static final double AUTO_CARRY_DISTANCE = 96.0;
   /**
    * Player UUID to {game time, 1 if handled else 0} of the last kwami interaction, letting
    * repeated events in one tick reuse the first result.
    */
   private static final Map<UUID, long[]> LAST_KWAMI_INTERACTION = new HashMap<>();
   /**
    * Stall recovery: after 60 straight ticks in which the distance fails to shrink by 0.08, the
    * kwami is stepped up to 1.35 blocks toward the target; within 0.75 blocks the stall memory is
    * reset instead.
    */
   private static final int RETRIEVE_STUCK_RECOVERY_TICKS = 60;
   private static final double RETRIEVE_STUCK_PROGRESS_DISTANCE = 0.08;
   private static final double RETRIEVE_STUCK_MIN_DISTANCE = 0.75;
   private static final double RETRIEVE_STUCK_PHASE_STEP = 1.35;
   /**
    * A tracked drop is forgotten once its ready time lies more than 6000 ticks in the past and
    * neither the item nor a replacement near its position is found.
    */
   private static final int RETRIEVE_TRACKED_TARGET_EXPIRY_TICKS = 6000;
   /**
    * Perch search radii: 24 for re-anchoring on each player tick, 4 for the look-based release. A
    * perched kwami's collision box is shrunk to 0.01 wide and 0.01 tall at the perch point.
    */
   private static final double PERCH_ANCHOR_SEARCH_RADIUS = 24.0;
   private static final double PERCH_RELEASE_SEARCH_RADIUS = 4.0;
   private static final double PERCH_COLLISION_HALF_WIDTH = 0.005;
   private static final double PERCH_COLLISION_HEIGHT = 0.01;
   /**
    * A wayzz entity joining within 100 ticks of a feed, and within 4 blocks (squared radius 16) of
    * the fed kwami's position, counts as the result of that feed.
    */
   private static final int WAYZZ_FEED_REPLACEMENT_WINDOW_TICKS = 100;
   private static final double WAYZZ_FEED_REPLACEMENT_RADIUS_SQR = 16.0;
   /**
    * At most one pending feed per player; a newer use on a wayzz_sad replaces the earlier entry.
    */
   private static final Map<UUID, PendingWayzzFeed> PENDING_WAYZZ_FEEDS = new HashMap<>();
   /**
    * Keyed by owner UUID and normalized kwami type, so each owner tracks one drop per type and a
    * later drop of the same type replaces the earlier target.
    */
   private static final Map<DroppedMiraculousKey, DroppedMiraculousTarget> DROPPED_MIRACULOUS_TARGETS = new HashMap<>();

   private KwamiBondEvents() {
   }

   /**
    * The three maps are static and hold entity UUIDs and game times that mean nothing on the next
    * server start, so they are emptied whenever a server stops.
    */
   @SubscribeEvent
   public static void clearTransientStateOnServerStop(ServerStoppingEvent event) {
      LAST_KWAMI_INTERACTION.clear();
      PENDING_WAYZZ_FEEDS.clear();
      DROPPED_MIRACULOUS_TARGETS.clear();
   }

   /**
    * Attaches a fresh bond provider to every Player entity; the invalidate listener ties the
    * provider's lifetime to the player's capabilities.
    */
   @SubscribeEvent
   public static void attachPlayerCapabilities(AttachCapabilitiesEvent<Entity> event) {
      if (event.getObject() instanceof Player) {
         KwamiBondProvider provider = new KwamiBondProvider();
         event.addCapability(new ResourceLocation("kwami_plus", "kwami_bond"), provider);
         event.addListener(provider::invalidate);
      }
   }

   /**
    * Fires for the new player entity after death or a return from the End. The old entity's
    * capabilities are already invalidated by then, so they are revived just long enough to copy
    * the bond and invalidated again afterwards.
    */
   @SubscribeEvent
   public static void copyBondOnRespawn(PlayerEvent.Clone event) {
      event.getOriginal().reviveCaps();
      event.getOriginal().getCapability(KwamiBondProvider.KWAMI_BOND).ifPresent((oldBond) -> {
         event.getEntity().getCapability(KwamiBondProvider.KWAMI_BOND).ifPresent((bond) -> {
            bond.copyFrom(oldBond);
         });
      });
      event.getOriginal().invalidateCaps();
   }

   /**
    * The client keeps its own copy of the bond, which is resent after login, respawn and each
    * dimension change.
    */
   @SubscribeEvent
   public static void syncBondOnLogin(PlayerEvent.PlayerLoggedInEvent event) {
      syncBond(event.getEntity());
   }

   @SubscribeEvent
   public static void syncBondOnRespawn(PlayerEvent.PlayerRespawnEvent event) {
      syncBond(event.getEntity());
   }

   @SubscribeEvent
   public static void syncBondOnChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
      syncBond(event.getEntity());
   }

   /**
    * Hands the server's command dispatcher to KwamiBondCommands for registration.
    */
   @SubscribeEvent
   public static void registerCommands(RegisterCommandsEvent event) {
      KwamiBondCommands.register(event.getDispatcher());
   }

   /**
    * HIGHEST priority pins perched kwami before other living-tick handlers run for them, including
    * updateKwamiBehavior at LOWEST. Unlike updatePerchedKwami it only repairs an out-of-range slot
    * and does not resolve two kwami sharing a slot. Kwami with an active courier job are skipped.
    */
   @SubscribeEvent(
      priority = EventPriority.HIGHEST
   )
   public static void pinPerchedKwamiDuringEntityTick(LivingEvent.LivingTickEvent event) {
      LivingEntity kwami = event.getEntity();
      if (kwami.m_9236_() instanceof ServerLevel level) {
         if (BeldeBexTags.isSupportedKwami(kwami.m_6095_()) && !MiracleBoxKwamiEvents.hasActiveCourierJob(kwami)) {
            CompoundTag data = kwami.getPersistentData();
            if (!data.m_128403_("BeldeBexPerchOwner")) {
               return;
            }

            // The owner UUID is looked up in the kwami's own level, so an owner in another
            // dimension, offline or not alive falls through to the release at the end.
            Entity ownerEntity = level.m_46003_(data.m_128342_("BeldeBexPerchOwner"));
            if (ownerEntity instanceof ServerPlayer player) {
               if (player.m_6084_()) {
                  int slot = data.m_128451_("BeldeBexPerchSlot");
                  // A slot outside 0..2 is reset to the head, and the new slot is pushed to
                  // clients before the kwami is placed.
                  if (slot < 0 || slot >= PERCH_SLOT_COUNT) {
                     slot = PERCH_SLOT_HEAD;
                     data.m_128405_("BeldeBexPerchSlot", slot);
                     KwamiBondNetwork.syncPerch(kwami, player, slot, true);
                  }

                  holdPerchedKwami(kwami, player, slot);
                  return;
               }
            }

            // Release order matters: the stored slot is synced as removed before clearPerchData
            // deletes it, then flight and no-clip are restored.
            KwamiBondNetwork.syncPerch(kwami, data.m_128342_("BeldeBexPerchOwner"), data.m_128451_("BeldeBexPerchSlot"), false);
            clearPerchData(kwami);
            restoreReleasedPerch(kwami, level);
            return;
         }
      }
   }

   @SubscribeEvent(
      priority = EventPriority.LOWEST
   )
   public static void anchorPerchedKwamisToPlayer(TickEvent.PlayerTickEvent event) {
      // Runs at the END phase and LOWEST priority, after the player has moved this tick, so
      // perched kwami within 24 blocks are placed at the player's final position for the tick.
      if (event.phase == TickEvent.Phase.END) {
         if (event.player instanceof ServerPlayer player) {
            if (player.m_9236_() instanceof ServerLevel level) {
               AABB searchArea = player.m_20191_().m_82400_(PERCH_ANCHOR_SEARCH_RADIUS);
               Iterator kwamiIterator = level.m_6443_(LivingEntity.class, searchArea, (entity) -> {
                  return BeldeBexTags.isSupportedKwami(entity.m_6095_()) && isPerchedBy(entity, player) && !MiracleBoxKwamiEvents.hasActiveCourierJob(entity);
               }).iterator();

               while(kwamiIterator.hasNext()) {
                  LivingEntity kwami = (LivingEntity)kwamiIterator.next();
                  updatePerchedKwami(kwami);
               }

            }
         }
      }
   }

   /**
    * Tossed miraculous items become retrievable 100 ticks after the toss.
    */
   @SubscribeEvent
   public static void rememberTossedMiraculous(ItemTossEvent event) {
      if (event.getPlayer() instanceof ServerPlayer player) {
         rememberDroppedMiraculous(event.getEntity(), player, RETRIEVE_PLAYER_DROP_GRACE_TICKS);
      }
   }

   /**
    * Every item of a player's death drops is offered to rememberDroppedMiraculous, which ignores
    * anything that is not a miraculous, with no waiting time.
    */
   @SubscribeEvent
   public static void rememberDeathDroppedMiraculous(LivingDropsEvent event) {
      if (event.getEntity() instanceof ServerPlayer player) {
         Iterator dropIterator = event.getDrops().iterator();

         while(dropIterator.hasNext()) {
            ItemEntity drop = (ItemEntity)dropIterator.next();
            rememberDroppedMiraculous(drop, player, 0);
         }

      }
   }

   /**
    * LOWEST priority without receiveCanceled, so it runs only if no earlier handler cancelled the
    * pickup; the item stops being a retrieval target before the kwami is attached to the new
    * holder.
    */
   @SubscribeEvent(
      priority = EventPriority.LOWEST
   )
   public static void attachKwamiToPickedUpMiraculous(EntityItemPickupEvent event) {
      if (event.getEntity() instanceof ServerPlayer player) {
         removeTrackedDroppedMiraculous(event.getItem());
         MiracleBoxKwamiEvents.attachPickedUpMiraculousToHolder(player, event.getItem().m_32055_());
      }
   }

   /**
    * EntityInteractSpecific and EntityInteract both reach handleKwamiInteraction; HIGHEST priority
    * with receiveCanceled lets them act even if another handler cancelled the event. Cancelling
    * with SUCCESS stops the default interaction once a kwami action was taken.
    */
   @SubscribeEvent(
      priority = EventPriority.HIGHEST,
      receiveCanceled = true
   )
   public static void bondWithKwamiSpecific(PlayerInteractEvent.EntityInteractSpecific event) {
      if (handleKwamiInteraction(event.getEntity(), event.getTarget(), event.getHand(), event.getItemStack())) {
         event.setCancellationResult(InteractionResult.SUCCESS);
         event.setCanceled(true);
      }

   }

   @SubscribeEvent(
      priority = EventPriority.HIGHEST,
      receiveCanceled = true
   )
   public static void bondWithKwami(PlayerInteractEvent.EntityInteract event) {
      if (handleKwamiInteraction(event.getEntity(), event.getTarget(), event.getHand(), event.getItemStack())) {
         event.setCancellationResult(InteractionResult.SUCCESS);
         event.setCanceled(true);
      }

   }

   /**
    * Returns true when the interaction was consumed; non-server players and unsupported entities
    * are left alone.
    */
   private static boolean handleKwamiInteraction(Player actor, Entity target, InteractionHand hand, ItemStack eventStack) {
      if (!(actor instanceof ServerPlayer player)) {
         return false;
      } else if (!BeldeBexTags.isSupportedKwami(target.m_6095_())) {
         return false;
      } else {
         // Both interact events can fire in the same tick; reuse the first result.
         long now = player.m_9236_().m_46467_();
         // The key is the player only, so a second call in the same tick with the other hand also
         // reuses the first answer: if the main-hand call at game time 500 stores {500, 1}, an
         // off-hand or EntityInteract call at 500 returns true without acting again.
         long[] last = LAST_KWAMI_INTERACTION.get(player.m_20148_());
         if (last != null && last[0] == now) {
            return last[1] == 1L;
         } else {
            boolean handled = handleKwamiInteractionOnce(player, target, hand, eventStack);
            LAST_KWAMI_INTERACTION.put(player.m_20148_(), new long[]{now, handled ? 1L : 0L});
            return handled;
         }
      }
   }

   /**
    * Tries each use in a fixed order and stops at the first that applies: held kwagatama, control
    * or realm echo, replacement treat, essence, sneaking perch toggle, then the empty-hand menu.
    */
   private static boolean handleKwamiInteractionOnce(ServerPlayer player, Entity target, InteractionHand hand, ItemStack eventStack) {
      // An event stack holding a KwagatamaItem returns false, so this handler neither acts nor
      // cancels and other handling of that item proceeds.
      if (eventStack.m_41720_() instanceof KwagatamaItem) {
         return false;
      } else if (!AncientKwamiControlEvents.isControllingAny(player) && !KwamiRealmEvents.isRealmDisplay(target)) {
         ResourceLocation kwamiType = ForgeRegistries.ENTITY_TYPES.getKey(target.m_6095_());
         if (kwamiType == null) {
            return false;
         } else {
            // Bond data is keyed by the normalized type; the raw type is kept for the wayzz_sad
            // check and for usesBeldeBexFallbackMenu, which also looks at raw paths.
            ResourceLocation normalizedKwamiType = KwamiBond.normalizeKwamiType(kwamiType);
            if (target instanceof LivingEntity) {
               LivingEntity kwami = (LivingEntity)target;
               MiracleBoxKwamiEvents.relinkCompanionKwamiToPlayerBond(player, kwami, normalizedKwamiType);
            }

            // Treats are checked before essence, so a player holding both takes the replacement
            // kwagatama path.
            ReplacementTreat replacementTreat = replacementTreat(player, hand, eventStack);
            if (replacementTreat != null) {
               giveReplacementKwagatama(player, target, normalizedKwamiType, replacementTreat);
               return true;
            } else {
               ItemStack offering = essenceOffering(player, hand, eventStack);
               if (!offering.m_41619_()) {
                  giveEssenceToKwami(player, target, normalizedKwamiType, offering);
                  return true;
               } else {
                  // Recorded on any use that is neither a treat nor an essence, before knowing
                  // whether it does anything, so restoreWayzzPowerAfterSuccessfulFeed can match a
                  // wayzz that appears shortly after.
                  rememberPendingWayzzFeed(player, target, kwamiType, hand, eventStack);
                  if (player.m_6144_()) {
                     if (target instanceof LivingEntity) {
                        LivingEntity perchedKwami = (LivingEntity)target;
                        // Sneak-interacting with one's own perched kwami removes it, unless the
                        // perch was added in this same game tick, for example by
                        // perchKwamiOnSneakAttack, so one click cannot perch and unperch at once.
                        if (isPerchedBy(perchedKwami, player)) {
                           if (wasJustPerchedBy(perchedKwami, player)) {
                              return true;
                           } else {
                              removePerchedKwami(player, perchedKwami);
                              return true;
                           }
                        }
                     }

                     if (target instanceof LivingEntity) {
                        LivingEntity carriedKwami = (LivingEntity)target;
                        // Perching needs an empty main hand; an off-hand interaction never
                        // perches, and sneaking with anything in hand returns false so the item's
                        // own use proceeds.
                        if (shouldCarryFromShiftRightClick(player, hand, eventStack)) {
                           tryPerchKwami(player, carriedKwami, normalizedKwamiType);
                           return true;
                        }
                     }

                     return false;
                  } else if (isEmptyHandMenuInteraction(player, hand, eventStack) && usesBeldeBexFallbackMenu(kwamiType, normalizedKwamiType)) {
                     openFriendSettingsMenu(player, target, normalizedKwamiType);
                     return true;
                  } else {
                     return false;
                  }
               }
            }
         }
      } else {
         // While controlling a kwami or when the target is a realm display, every interaction is
         // consumed; the message is sent only for the main hand so the off-hand event does not
         // repeat it.
         if (hand == InteractionHand.MAIN_HAND) {
            player.m_213846_(Component.m_237115_(AncientKwamiControlEvents.isControllingAny(player) ? "message.kwami_plus.kwagatama.controlling" : "message.kwami_plus.kwagatama.realm_echo"));
         }

         return true;
      }
   }

   /**
    * Only the exact raw path wayzz_sad counts. Expired entries of all players are purged first,
    * then this player's entry is replaced with the level id, target position and an expiry 100
    * ticks ahead.
    */
   private static void rememberPendingWayzzFeed(ServerPlayer player, Entity target, ResourceLocation kwamiType, InteractionHand hand, ItemStack eventStack) {
      if ("wayzz_sad".equals(kwamiType.m_135815_())) {
         ItemStack usedStack = eventStack.m_41619_() ? player.m_21120_(hand) : eventStack;
         if (!usedStack.m_41619_()) {
            long now = player.m_9236_().m_46467_();
            PENDING_WAYZZ_FEEDS.entrySet().removeIf((entry) -> {
               return entry.getValue().expiresAt() < now;
            });
            PENDING_WAYZZ_FEEDS.put(player.m_20148_(), new PendingWayzzFeed(player.m_9236_().m_46472_().m_135782_(), target.m_20182_(), now + WAYZZ_FEED_REPLACEMENT_WINDOW_TICKS));
         }
      }
   }

   /**
    * LOWEST priority with receiveCanceled, so it sees each wayzz join after other handlers ran,
    * cancelled or not. A match sets the shared Wayzz_power flag for the whole server and tells
    * every online player. Example: a feed at game time 1000 at (0, 64, 0) matches a wayzz at (2,
    * 64, 3) joining at 1050, since 4 + 9 = 13 ≤ 16, but not one at (3, 64, 3), whose squared
    * distance is 18.
    */
   @SubscribeEvent(
      priority = EventPriority.LOWEST,
      receiveCanceled = true
   )
   public static void restoreWayzzPowerAfterSuccessfulFeed(EntityJoinLevelEvent event) {
      if (event.getLevel() instanceof ServerLevel serverLevel) {
         ResourceLocation entityType = ForgeRegistries.ENTITY_TYPES.getKey(event.getEntity().m_6095_());
         if (entityType != null && "wayzz".equals(entityType.m_135815_())) {
            long now = serverLevel.m_46467_();
            ResourceLocation dimension = serverLevel.m_46472_().m_135782_();
            UUID matchedPlayer = null;
            Iterator feedIterator = PENDING_WAYZZ_FEEDS.entrySet().iterator();

            while(feedIterator.hasNext()) {
               Map.Entry<UUID, PendingWayzzFeed> entry = (Map.Entry)feedIterator.next();
               PendingWayzzFeed pending = entry.getValue();
               // Takes the first live match in HashMap order, so with several players feeding
               // nearby which entry is consumed is not defined. An entry expiring exactly now
               // still matches.
               if (pending.expiresAt() >= now && pending.dimension().equals(dimension) && pending.position().m_82557_(event.getEntity().m_20182_()) <= WAYZZ_FEED_REPLACEMENT_RADIUS_SQR) {
                  matchedPlayer = entry.getKey();
                  break;
               }
            }

            // Expired entries are purged on every wayzz join, whether or not this one matched.
            PENDING_WAYZZ_FEEDS.entrySet().removeIf((staleEntry) -> {
               return staleEntry.getValue().expiresAt() < now;
            });
            if (matchedPlayer == null) {
               return;
            }

            // The matched feed is consumed so one feed sets the flag once.
            PENDING_WAYZZ_FEEDS.remove(matchedPlayer);
            NastyasMiracleStonesModModVariables.Wayzz_power = true;
            Iterator playerIterator = serverLevel.m_7654_().m_6846_().m_11314_().iterator();

            while(playerIterator.hasNext()) {
               ServerPlayer player = (ServerPlayer)playerIterator.next();
               KwamiBondNetwork.syncWayzzPower(player, true);
            }

         }
      }
   }

   /**
    * Uses the event's stack, falling back to the hand's own stack when the event stack is empty.
    * An off-hand interaction counts as empty-handed only if the main hand is empty too, so a
    * main-hand item suppresses the menu.
    */
   private static boolean isEmptyHandMenuInteraction(ServerPlayer player, InteractionHand hand, ItemStack eventStack) {
      ItemStack usedStack = eventStack.m_41619_() ? player.m_21120_(hand) : eventStack;
      if (!usedStack.m_41619_()) {
         return false;
      } else {
         return hand == InteractionHand.MAIN_HAND || player.m_21205_().m_41619_();
      }
   }

   /**
    * Three types get the fallback menu by normalized path; the remaining rules look at the raw
    * registry path, such as any cosmo_ or aqua_ prefixed kwami or the exact paths listed.
    */
   private static boolean usesBeldeBexFallbackMenu(ResourceLocation kwamiType, ResourceLocation normalizedKwamiType) {
      boolean needsBaseFallback;
      switch(normalizedKwamiType.m_135815_()) {
      case "croaak":
      case "luuna":
      case "wexx":
         needsBaseFallback = true;
         break;
      default:
         needsBaseFallback = false;
      }

      if (needsBaseFallback) {
         return true;
      } else {
         String path = kwamiType.m_135815_();
         return path.startsWith("cosmo_") || path.startsWith("aqua_") || path.startsWith("revealed_") || path.equals("astro_plagg") || path.equals("uni_trixx") || path.equals("unitrixx") || path.equals("gala_wayzz");
      }
   }

   private static boolean shouldCarryFromShiftRightClick(ServerPlayer player, InteractionHand hand, ItemStack eventStack) {
      ItemStack handStack = eventStack.m_41619_() ? player.m_21120_(hand) : eventStack;
      return hand == InteractionHand.MAIN_HAND && handStack.m_41619_();
   }

   /**
    * Does nothing when this player already perches the kwami. Otherwise the blocking-owner check
    * runs first, and restoreKnownBondSnapshot runs before canCarryKwami so a restored bond can
    * unlock the perch. The first free slot is used; with all three taken the player is told the
    * perch is full.
    */
   private static void tryPerchKwami(ServerPlayer player, LivingEntity kwami, ResourceLocation normalizedKwamiType) {
      if (isPerchedBy(kwami, player)) {
      } else {
         Optional<KwamiBondOwnership.Owner> blockingOwner = MiracleBoxKwamiEvents.findBlockingBondOwner(player, normalizedKwamiType, kwami);
         if (blockingOwner.isPresent()) {
            player.m_213846_(Component.m_237110_("message.kwami_plus.bond.stolen", kwami.m_5446_(), blockingOwner.get().ownerName()));
         } else {
            MiracleBoxKwamiEvents.restoreKnownBondSnapshot(player, normalizedKwamiType, kwami);
            if (!canCarryKwami(player, kwami, normalizedKwamiType)) {
               player.m_213846_(Component.m_237115_("message.kwami_plus.perch.locked"));
            } else {
               int slot = firstOpenPerchSlot(player, kwami);
               if (slot < 0) {
                  player.m_213846_(Component.m_237115_("message.kwami_plus.perch.full"));
               } else {
                  perchKwami(player, kwami, normalizedKwamiType, slot);
               }
            }
         }
      }
   }

   /**
    * Public entry for feeding without an interact event: the main-hand stack is tried first, then
    * the off-hand. True means an essence stack was found and handed to giveEssenceToKwami, even if
    * that then refused because another player owns the bond.
    */
   public static boolean feedEssenceFromHeldItem(ServerPlayer player, LivingEntity kwami) {
      if (player != null && kwami != null) {
         if (!BeldeBexTags.isSupportedKwami(kwami.m_6095_())) {
            return false;
         } else {
            ResourceLocation kwamiType = ForgeRegistries.ENTITY_TYPES.getKey(kwami.m_6095_());
            if (kwamiType == null) {
               return false;
            } else {
               ItemStack offering = essenceOffering(player, InteractionHand.MAIN_HAND, player.m_21205_());
               if (offering.m_41619_()) {
                  offering = essenceOffering(player, InteractionHand.OFF_HAND, player.m_21206_());
               }

               if (offering.m_41619_()) {
                  return false;
               } else {
                  giveEssenceToKwami(player, kwami, KwamiBond.normalizeKwamiType(kwamiType), offering);
                  return true;
               }
            }
         }
      } else {
         return false;
      }
   }

   /**
    * Looks in the event stack, then the interacting hand, then the other hand, returning the first
    * treat found, or null if none.
    */
   private static ReplacementTreat replacementTreat(ServerPlayer player, InteractionHand hand, ItemStack eventStack) {
      ReplacementTreat eventTreat = replacementTreat(eventStack);
      if (eventTreat != null) {
         return eventTreat;
      } else {
         ReplacementTreat handTreat = replacementTreat(player.m_21120_(hand));
         if (handTreat != null) {
            return handTreat;
         } else {
            InteractionHand otherHand = hand == InteractionHand.MAIN_HAND ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND;
            return replacementTreat(player.m_21120_(otherHand));
         }
      }
   }

   /**
    * Each delicious item maps to one kwami type built by kwamiType; an empty stack or any other
    * item gives null.
    */
   private static ReplacementTreat replacementTreat(ItemStack stack) {
      if (stack.m_41619_()) {
         return null;
      } else if (stack.m_150930_(BeldeBex.DELICIOUS_TIKKI_MACARON.get())) {
         return new ReplacementTreat(stack, kwamiType("tikki"));
      } else if (stack.m_150930_(BeldeBex.DELICIOUS_PLAGG_CAMEMBERT.get())) {
         return new ReplacementTreat(stack, kwamiType("plagg"));
      } else if (stack.m_150930_(BeldeBex.DELICIOUS_NOOROO_HIBISCUS.get())) {
         return new ReplacementTreat(stack, kwamiType("nooroo"));
      } else if (stack.m_150930_(BeldeBex.DELICIOUS_TRIXX_BERRIES.get())) {
         return new ReplacementTreat(stack, kwamiType("trixx"));
      } else if (stack.m_150930_(BeldeBex.DELICIOUS_POLLEN_HONEYCOMB.get())) {
         return new ReplacementTreat(stack, kwamiType("pollen"));
      } else if (stack.m_150930_(BeldeBex.DELICIOUS_WAYZZ_KELP.get())) {
         return new ReplacementTreat(stack, kwamiType("wayzz"));
      } else if (stack.m_150930_(BeldeBex.DELICIOUS_DUUSU_ALMOND.get())) {
         return new ReplacementTreat(stack, kwamiType("duusu"));
      } else if (stack.m_150930_(BeldeBex.DELICIOUS_LUUNA_BANANA.get())) {
         return new ReplacementTreat(stack, kwamiType("luuna"));
      } else if (stack.m_150930_(BeldeBex.DELICIOUS_MEI_SHI_JADE.get())) {
         return new ReplacementTreat(stack, kwamiType("mei_shi"));
      } else if (stack.m_150930_(BeldeBex.DELICIOUS_CROAAK_LIME_MACARON.get())) {
         return new ReplacementTreat(stack, kwamiType("croaak"));
      } else if (stack.m_150930_(BeldeBex.DELICIOUS_SASS_FOOD.get())) {
         return new ReplacementTreat(stack, kwamiType("sass"));
      } else {
         return stack.m_150930_(BeldeBex.DELICIOUS_WEXX_COOKIE.get()) ? new ReplacementTreat(stack, kwamiType("wexx")) : null;
      }
   }

   /**
    * Replaces a lost kwagatama: the treat's type must equal the kwami's normalized type, no other
    * owner may block the bond, the bond must be exactly 100 and the player must not already hold a
    * current kwagatama. The treat is consumed only when the new kwagatama is given.
    */
   private static void giveReplacementKwagatama(ServerPlayer player, Entity target, ResourceLocation normalizedKwamiType, ReplacementTreat treat) {
      if (!treat.kwamiType().equals(normalizedKwamiType)) {
         player.m_213846_(Component.m_237115_("message.kwami_plus.kwagatama.replacement_wrong_treat"));
      } else {
         LivingEntity kwami = target instanceof LivingEntity ? (LivingEntity)target : null;
         Optional<KwamiBondOwnership.Owner> blockingOwner = MiracleBoxKwamiEvents.findBlockingBondOwner(player, normalizedKwamiType, kwami);
         if (blockingOwner.isPresent()) {
            player.m_213846_(Component.m_237110_("message.kwami_plus.bond.stolen", target.m_5446_(), blockingOwner.get().ownerName()));
         } else {
            MiracleBoxKwamiEvents.restoreKnownBondSnapshot(player, normalizedKwamiType, kwami);
            player.getCapability(KwamiBondProvider.KWAMI_BOND).ifPresent((bond) -> {
               Optional<KwamiBond.Entry> entry = bond.getBond(normalizedKwamiType);
               if (!entry.isEmpty() && entry.get().percent() == 100) {
                  if (playerHasCurrentKwagatama(player, bond, normalizedKwamiType)) {
                     player.m_213846_(Component.m_237110_("message.kwami_plus.kwagatama.replacement_already_owned", target.m_5446_()));
                     return;
                  }

                  // Known entity and ownership are refreshed before giveKwagatama, so the stamped
                  // item refers to this kwami's UUID, and the bond is synced only after
                  // giveKwagatama has called bond.issueKwagatama.
                  bond.updateKnownKwamiEntity(normalizedKwamiType, target.m_20148_(), target.m_5446_().getString());
                  MiracleBoxKwamiEvents.claimBondOwnership(player, normalizedKwamiType, kwami);
                  consumeOffering(player, treat.stack());
                  giveKwagatama(player, bond, normalizedKwamiType, target.m_20148_());
                  KwamiBondNetwork.syncTo(player, bond);
                  player.m_213846_(Component.m_237110_("message.kwami_plus.kwagatama.replacement_given", target.m_5446_()));
               } else {
                  player.m_213846_(Component.m_237110_("message.kwami_plus.kwagatama.replacement_locked", target.m_5446_()));
               }
            });
         }
      }
   }

   /**
    * Returns the actual stack object, not a copy, so consumeOffering shrinks it in place. Same
    * search order as replacementTreat, with an empty stack when no essence is held.
    */
   private static ItemStack essenceOffering(ServerPlayer player, InteractionHand hand, ItemStack eventStack) {
      if (!eventStack.m_41619_() && eventStack.m_150930_(BeldeBex.KWAMI_ESSENCE.get())) {
         return eventStack;
      } else {
         ItemStack handStack = player.m_21120_(hand);
         if (!handStack.m_41619_() && handStack.m_150930_(BeldeBex.KWAMI_ESSENCE.get())) {
            return handStack;
         } else {
            InteractionHand otherHand = hand == InteractionHand.MAIN_HAND ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND;
            ItemStack otherStack = player.m_21120_(otherHand);
            return !otherStack.m_41619_() && otherStack.m_150930_(BeldeBex.KWAMI_ESSENCE.get()) ? otherStack : ItemStack.f_41583_;
         }
      }
   }

   /**
    * An essence at a bond of 100 or more is not consumed; it only refreshes the known kwami,
    * claims ownership and reports status. Below 100 one weight is added, the essence used up and a
    * message chosen: created when the old percent was 0 or less, else ally with a kwagatama
    * reward, else friend, else plain progress.
    */
   private static void giveEssenceToKwami(ServerPlayer player, Entity target, ResourceLocation normalizedKwamiType, ItemStack offering) {
      LivingEntity kwami = target instanceof LivingEntity ? (LivingEntity)target : null;
      Optional<KwamiBondOwnership.Owner> blockingOwner = MiracleBoxKwamiEvents.findBlockingBondOwner(player, normalizedKwamiType, kwami);
      if (blockingOwner.isPresent()) {
         player.m_213846_(Component.m_237110_("message.kwami_plus.bond.stolen", target.m_5446_(), blockingOwner.get().ownerName()));
      } else {
         MiracleBoxKwamiEvents.restoreKnownBondSnapshot(player, normalizedKwamiType, kwami);
         player.getCapability(KwamiBondProvider.KWAMI_BOND).ifPresent((bond) -> {
            Optional<KwamiBond.Entry> existingEntry = bond.getBond(normalizedKwamiType);
            if (existingEntry.isPresent() && existingEntry.get().percent() >= 100) {
               bond.updateKnownKwamiEntity(normalizedKwamiType, target.m_20148_(), target.m_5446_().getString());
               MiracleBoxKwamiEvents.claimBondOwnership(player, normalizedKwamiType, kwami);
               KwamiBondNetwork.syncTo(player, bond);
               player.m_213846_(Component.m_237110_("commands.kwami_plus.kwamibond.status", existingEntry.get().displayName(), existingEntry.get().percent(), KwamiBond.getRelationshipLabel(existingEntry.get().percent())));
            } else {
               // Draws an index below 19 from the player's random source; index 8, for example,
               // adds 5 percent.
               int progress = OFFERING_BOND_PROGRESS_WEIGHTS[player.m_217043_().m_188503_(OFFERING_BOND_PROGRESS_WEIGHTS.length)];
               KwamiBond.BondChange change = bond.addBondProgress(normalizedKwamiType, target.m_20148_(), target.m_5446_().getString(), progress);
               MiracleBoxKwamiEvents.claimBondOwnership(player, normalizedKwamiType, kwami);
               consumeOffering(player, offering);
               // Checked first, so a first-ever offering reports creation whatever becameAlly or
               // becameFriend say, and no kwagatama is given in that case.
               if (change.oldPercent() <= 0) {
                  player.m_213846_(Component.m_237110_("message.kwami_plus.bond.created", target.m_5446_(), change.newPercent()));
               } else if (change.becameAlly()) {
                  giveKwagatama(player, bond, normalizedKwamiType, target.m_20148_());
                  player.m_213846_(Component.m_237110_("message.kwami_plus.bond.ally", target.m_5446_()));
               } else if (change.becameFriend()) {
                  player.m_213846_(Component.m_237110_("message.kwami_plus.bond.friend", target.m_5446_()));
               } else {
                  player.m_213846_(Component.m_237110_("message.kwami_plus.bond.progress", target.m_5446_(), change.newPercent(), KwamiBond.getRelationshipLabel(change.newPercent())));
               }

               KwamiBondNetwork.syncTo(player, bond);
            }
         });
      }
   }

   /**
    * HIGHEST priority. A sneaking attack on any supported kwami is cancelled so the attack does
    * not go through, even if the registry key lookup then fails. With a key it toggles the perch:
    * removal when this player perches the kwami, otherwise tryPerchKwami.
    */
   @SubscribeEvent(
      priority = EventPriority.HIGHEST
   )
   public static void perchKwamiOnSneakAttack(AttackEntityEvent event) {
      if (event.getEntity() instanceof ServerPlayer) {
         ServerPlayer player = (ServerPlayer)event.getEntity();
         if (!player.m_6144_()) {
            return;
         }

         Entity target = event.getTarget();
         if (target instanceof LivingEntity) {
            LivingEntity kwami = (LivingEntity)target;
            if (!BeldeBexTags.isSupportedKwami(target.m_6095_())) {
               return;
            }

            event.setCanceled(true);
            ResourceLocation kwamiType = ForgeRegistries.ENTITY_TYPES.getKey(target.m_6095_());
            if (kwamiType == null) {
               return;
            }

            ResourceLocation normalizedKwamiType = KwamiBond.normalizeKwamiType(kwamiType);
            if (isPerchedBy(kwami, player)) {
               removePerchedKwami(player, kwami);
               return;
            }

            tryPerchKwami(player, kwami, normalizedKwamiType);
         }
      }

   }

   /**
    * LOWEST priority, after pinPerchedKwamiDuringEntityTick. Stages are tried in order and the
    * first one that reports it handled the tick, often through an empty branch, ends the tick's
    * work, so a new stage must be placed after every stage that should win over it.
    */
   @SubscribeEvent(
      priority = EventPriority.LOWEST
   )
   public static void updateKwamiBehavior(LivingEvent.LivingTickEvent event) {
      LivingEntity kwami = event.getEntity();
      if (!kwami.m_9236_().m_5776_()) {
         if (BeldeBexTags.isSupportedKwami(kwami.m_6095_())) {
            if (!KwamiRealmEvents.isRealmDisplay(kwami)) {
               // A courier job takes the tick only when updateBoxLingering reports it handled the
               // kwami; otherwise a perched kwami is held and nothing else runs.
               if (MiracleBoxKwamiEvents.hasActiveCourierJob(kwami) && MiracleBoxKwamiEvents.updateBoxLingering(kwami)) {
               } else if (updatePerchedKwami(kwami)) {
               } else {
                  // Frozen kwami are re-held each tick, unless the box state cancels freezing and
                  // box lingering takes over.
                  if (isFrozen(kwami)) {
                     if (MiracleBoxKwamiEvents.boxStateInvalidatesFrozenKwami(kwami) && MiracleBoxKwamiEvents.updateBoxLingering(kwami)) {
                        return;
                     }

                     holdFrozen(kwami);
                  } else if (!AncientKwamiControlEvents.isControlledKwami(kwami)) {
                     // Busy box kwami stop here when lingering handles them; if lingering
                     // declines, they fall through to normal behaviour.
                     if (!MiracleBoxKwamiEvents.isBusyKwami(kwami) || !MiracleBoxKwamiEvents.updateBoxLingering(kwami)) {
                        KwamiController controller = findController(kwami);
                        // The retrieval controller can be a different player from the follow
                        // controller: a tagged owner or a tracked drop's owner comes first, and
                        // the regular controller is the fallback.
                        KwamiController retrievalController = findDroppedMiraculousRetrievalController(kwami, controller);
                        // Retrieval runs only for a controller with a bond of 100 or more and
                        // returns false when there is nothing to fetch; the box return is tried
                        // only when no such controller exists.
                        if (retrievalController == null || retrievalController.bond().percent() < 100 || !updateDroppedMiraculousRetrieval(kwami, retrievalController)) {
                           if ((retrievalController == null || retrievalController.bond().percent() < 100) && updateDroppedMiraculousBoxReturn(kwami)) {
                              return;
                           }

                           // Auto-storing needs a controller, a kwami neither busy nor
                           // accompanying someone else, and an m_20280_ value above 9216.0 (96 ×
                           // 96); the stage counts as done only when storeKwamiInPlayerInventory
                           // succeeds.
                           if (controller != null && !MiracleBoxKwamiEvents.isBusyKwami(kwami) && !MiracleBoxKwamiEvents.isAccompanyingAnotherPlayer(kwami, controller.player()) && controller.player().m_20280_(kwami) > 9216.0 && CarriedKwamiEvents.storeKwamiInPlayerInventory(controller.player(), kwami)) {
                           } else if (MiracleBoxKwamiEvents.updateBoxLingering(kwami)) {
                           } else {
                              // No-clip follows the controller's bond setting, or the
                              // KWAMI_NO_CLIPPING game rule when nobody controls the kwami, and is
                              // written every tick so a change to either takes effect at once.
                              boolean noClipEnabled = controller == null ? kwami.m_9236_().m_46469_().m_46207_(NastyasMiracleStonesModModGameRules.KWAMI_NO_CLIPPING) : controller.bond().noClipEnabled();
                              kwami.f_19794_ = noClipEnabled;
                              // Follow-enabled kwami orbit the controller. A non-following no-clip
                              // kwami hovers, kept visible near a point at 0.85 of
                              // player.m_20192_() with its movement scaled by 0.45 each tick;
                              // without no-clip its m_20242_ flag is cleared. Uncontrolled no-clip
                              // kwami are only kept floating.
                              if (controller != null && controller.bond().followEnabled()) {
                                 orbitPlayer(kwami, controller);
                              } else if (controller != null) {
                                 if (noClipEnabled) {
                                    Vec3 safeReference = controller.player().m_20182_().m_82520_(0.0, controller.player().m_20192_() * 0.85, 0.0);
                                    KwamiNoClipSafety.keepVisible(kwami, safeReference);
                                    kwami.m_20242_(true);
                                    kwami.m_20256_(kwami.m_20184_().m_82490_(0.45));
                                    setAnimation(kwami, "fly");
                                 } else {
                                    kwami.m_20242_(false);
                                 }
                              } else if (noClipEnabled) {
                                 KwamiNoClipSafety.keepFloating(kwami);
                              }

                           }
                        }
                     }
                  }
               }
            }
         }
      }
   }

   /**
    * Public toggle on the nearest kwami, within CONTROL_RANGE, whose type matches a miraculous the
    * player holds. Freezing clears the grounded flag so holdFrozen looks for ground again;
    * unfreezing goes through releaseFrozen.
    */
   public static void toggleNearestKwamiFreeze(ServerPlayer player) {
      LivingEntity kwami = findNearestOwnedKwami(player);
      if (kwami == null) {
         player.m_213846_(Component.m_237115_("message.kwami_plus.freeze.no_kwami"));
      } else {
         boolean frozen = !isFrozen(kwami);
         CompoundTag data = kwami.getPersistentData();
         data.m_128379_("BeldeBexFrozen", frozen);
         if (frozen) {
            data.m_128379_("BeldeBexFrozenGrounded", false);
            holdFrozen(kwami);
            player.m_213846_(Component.m_237110_("message.kwami_plus.freeze.enabled", kwami.m_5446_()));
         } else {
            releaseFrozen(kwami);
            player.m_213846_(Component.m_237110_("message.kwami_plus.freeze.disabled", kwami.m_5446_()));
         }

      }
   }

   /**
    * Public hand-off of a kwami's carried miraculous. 10 is the NBT compound tag type, so only a
    * stored compound counts. Carry keys and stall memory are cleared either way; a readable stack
    * is returned as a single item with the kwami's held display and flight state reset, while an
    * unreadable one yields an empty stack.
    */
   public static ItemStack takeInterceptedRetrievedMiraculous(LivingEntity kwami) {
      if (kwami != null && kwami.getPersistentData().m_128425_("BeldeBexRetrieveMiraculous", 10)) {
         CompoundTag data = kwami.getPersistentData();
         ItemStack carried = ItemStack.m_41712_(data.m_128469_("BeldeBexRetrieveMiraculous"));
         if (carried.m_41619_()) {
            data.m_128473_("BeldeBexRetrieveMiraculous");
            data.m_128473_("BeldeBexRetrieveMiraculousItem");
            clearRetrievalMovementMemory(data);
            return ItemStack.f_41583_;
         } else {
            carried.m_41764_(1);
            data.m_128473_("BeldeBexRetrieveMiraculous");
            data.m_128473_("BeldeBexRetrieveMiraculousItem");
            clearRetrievalMovementMemory(data);
            setDisplayedHeldItem(kwami, ItemStack.f_41583_);
            kwami.m_20256_(Vec3.f_82478_);
            kwami.m_20242_(true);
            kwami.f_19794_ = false;
            if (kwami instanceof Mob) {
               Mob mob = (Mob)kwami;
               mob.m_21557_(false);
               mob.m_21573_().m_26573_();
            }

            kwami.f_19864_ = true;
            return carried;
         }
      } else {
         return ItemStack.f_41583_;
      }
   }

   /**
    * Runs one retrieval step and returns true if it took the tick. Priority: deliver a carried
    * item, continue toward a chosen item, handle this controller's tracked drop, and finally the
    * periodic area scan.
    */
   private static boolean updateDroppedMiraculousRetrieval(LivingEntity kwami, KwamiController controller) {
      CompoundTag data = kwami.getPersistentData();
      if (hasRetrievalWork(kwami, controller, data)) {
         // Any pending work first clears the carrier keys so following a carrier does not compete
         // with the trip.
         suspendCarrierCompanionForRetrieval(kwami);
      }

      if (data.m_128425_("BeldeBexRetrieveMiraculous", 10)) {
         return deliverRetrievedMiraculous(kwami, controller, data);
      } else if (data.m_128403_("BeldeBexRetrieveMiraculousItem")) {
         return continueDroppedMiraculousPickup(kwami, controller, data);
      } else if (kwami.m_9236_() instanceof ServerLevel serverLevel) {
         DroppedMiraculousTarget trackedTarget = getTrackedDroppedMiraculousTarget(serverLevel, controller);
         if (trackedTarget != null) {
            // The tracked item is looked up only after its ready time; before that the kwami waits
            // through reserveTrackedDroppedMiraculousRetrieval.
            ItemEntity tracked = serverLevel.m_46467_() >= trackedTarget.readyGameTime() ? findTrackedDroppedMiraculousForAlly(serverLevel, kwami, controller) : null;
            if (tracked != null) {
               data.m_128362_("BeldeBexRetrieveMiraculousItem", tracked.m_20148_());
               return continueDroppedMiraculousPickup(kwami, controller, data);
            }

            // Checked again because findTrackedDroppedMiraculousForAlly may have just expired the
            // entry; an entry that remains means the item is not found yet, so the kwami heads to
            // the recorded position and keeps the tick.
            if (getTrackedDroppedMiraculousTarget(serverLevel, controller) != null) {
               reserveTrackedDroppedMiraculousRetrieval(kwami, trackedTarget);
               return true;
            }
         }

         // Example: tick count 37 and entity id 13 give 50, a multiple of 10, so this kwami scans
         // now and next at tick 47.
         if ((kwami.f_19797_ + kwami.m_19879_()) % RETRIEVE_SCAN_INTERVAL_TICKS != 0) {
            return false;
         } else {
            ItemEntity item = findDroppedMiraculousForAlly(kwami, controller);
            if (item == null) {
               return false;
            } else {
               data.m_128362_("BeldeBexRetrieveMiraculousItem", item.m_20148_());
               return continueDroppedMiraculousPickup(kwami, controller, data);
            }
         }
      } else {
         return false;
      }
   }

   /**
    * True when the kwami carries an item, has a chosen item UUID, or this controller has a tracked
    * drop in the kwami's dimension.
    */
   private static boolean hasRetrievalWork(LivingEntity kwami, KwamiController controller, CompoundTag data) {
      if (!data.m_128425_("BeldeBexRetrieveMiraculous", 10) && !data.m_128403_("BeldeBexRetrieveMiraculousItem")) {
         return kwami.m_9236_() instanceof ServerLevel serverLevel ? getTrackedDroppedMiraculousTarget(serverLevel, controller) != null : false;
      } else {
         return true;
      }
   }

   private static void suspendCarrierCompanionForRetrieval(LivingEntity kwami) {
      CompoundTag data = kwami.getPersistentData();
      data.m_128473_("BeldeBexCarrierOwner");
      data.m_128473_("BeldeBexCarrierMissingSince");
      if (kwami instanceof Mob) {
         Mob mob = (Mob)kwami;
         mob.m_21573_().m_26573_();
      }

   }

   /**
    * The item UUID is resolved in the kwami's level. While the item is alive, non-empty and still
    * matches the bond, the kwami picks it up when in reach or flies toward it, returning true.
    * Otherwise the choice and stall memory are dropped and the kwami is restored to normal flight,
    * returning false.
    */
   private static boolean continueDroppedMiraculousPickup(LivingEntity kwami, KwamiController controller, CompoundTag data) {
      if (kwami.m_9236_() instanceof ServerLevel serverLevel) {
         Entity entity = serverLevel.m_8791_(data.m_128342_("BeldeBexRetrieveMiraculousItem"));
         if (entity instanceof ItemEntity) {
            ItemEntity item = (ItemEntity)entity;
            if (item.m_6084_() && !item.m_32055_().m_41619_() && itemMatchesRetrievalBond(item, controller)) {
               Vec3 target = droppedMiraculousPickupTarget(item);
               if (canReachDroppedMiraculous(kwami, item, target)) {
                  pickUpDroppedMiraculous(kwami, item, data);
               } else {
                  flyTowardRetrieval(kwami, target, RETRIEVE_MOVE_SPEED);
               }

               setAnimation(kwami, "fly");
               return true;
            }
         }

         data.m_128473_("BeldeBexRetrieveMiraculousItem");
         clearRetrievalMovementMemory(data);
         restoreAfterRetrieval(kwami, controller);
         return false;
      } else {
         data.m_128473_("BeldeBexRetrieveMiraculousItem");
         clearRetrievalMovementMemory(data);
         return false;
      }
   }

   /**
    * Tracked drops win. Otherwise the nearest match around the kwami (10 blocks) is found, and the
    * search around the owner (24 blocks) replaces it only with an item closer to the kwami.
    */
   private static ItemEntity findDroppedMiraculousForAlly(LivingEntity kwami, KwamiController controller) {
      if (kwami.m_9236_() instanceof ServerLevel serverLevel) {
         ItemEntity tracked = findTrackedDroppedMiraculousForAlly(serverLevel, kwami, controller);
         if (tracked != null) {
            return tracked;
         } else {
            ItemEntity closest = findClosestDroppedMiraculousInArea(serverLevel, kwami, controller, kwami.m_20191_().m_82400_(RETRIEVE_ITEM_RADIUS), null);
            return findClosestDroppedMiraculousInArea(serverLevel, kwami, controller, controller.player().m_20191_().m_82400_(RETRIEVE_OWNER_RADIUS), closest);
         }
      } else {
         return null;
      }
   }

   /**
    * Distances are measured from the kwami; passing a current closest lets a second area beat it
    * only with a closer item.
    */
   private static ItemEntity findClosestDroppedMiraculousInArea(ServerLevel serverLevel, LivingEntity kwami, KwamiController controller, AABB searchArea, ItemEntity currentClosest) {
      ResourceLocation bondedKwamiType = controller.bond().kwamiType();
      ItemEntity closest = currentClosest;
      double closestDistance = currentClosest == null ? Double.MAX_VALUE : kwami.m_20280_(currentClosest);
      Iterator itemIterator = serverLevel.m_6443_(ItemEntity.class, searchArea, (entity) -> {
         return entity.m_6084_() && !entity.m_32055_().m_41619_();
      }).iterator();

      while(itemIterator.hasNext()) {
         ItemEntity item = (ItemEntity)itemIterator.next();
         ResourceLocation itemKwamiType = MiracleBoxKwamiEvents.getKwamiTypeForMiraculous(item.m_32055_());
         if (itemKwamiType != null && itemKwamiType.equals(bondedKwamiType) && itemMatchesRetrievalBond(item, controller)) {
            double distance = kwami.m_20280_(item);
            if (distance < closestDistance) {
               closest = item;
               closestDistance = distance;
            }
         }
      }

      return closest;
   }

   /**
    * Rules in order: the item's kwami type must equal the bond's; a tracked item still in its
    * waiting time is refused; a tracked item is accepted; an ownership tag decides by owner UUID;
    * an untagged item is accepted only within an m_20280_ value of 576 (24 × 24) of the player and
    * if wasDroppedByOrNearPlayer agrees.
    */
   private static boolean itemMatchesRetrievalBond(ItemEntity item, KwamiController controller) {
      ResourceLocation itemKwamiType = MiracleBoxKwamiEvents.getKwamiTypeForMiraculous(item.m_32055_());
      if (itemKwamiType != null && itemKwamiType.equals(controller.bond().kwamiType())) {
         if (isTrackedDroppedMiraculousWaiting(item, controller)) {
            return false;
         } else if (isTrackedDroppedMiraculous(item, controller)) {
            return true;
         } else {
            Optional<KwamiBondOwnership.Owner> owner = KwamiBondOwnership.read(item.m_32055_().m_41783_(), controller.bond().kwamiType());
            if (owner.isPresent()) {
               return owner.get().ownerId().equals(controller.player().m_20148_());
            } else {
               return controller.player().m_20280_(item) > 576.0 ? false : wasDroppedByOrNearPlayer(item, controller.player());
            }
         }
      } else {
         return false;
      }
   }

   /**
    * Prefers the item's owner UUID, then its thrower UUID, each compared with the player; with
    * neither, an m_20280_ value up to 64 (8 × 8) counts as near.
    */
   private static boolean wasDroppedByOrNearPlayer(ItemEntity item, ServerPlayer player) {
      UUID owner = getItemEntityUuid(item, "getOwner");
      if (owner != null) {
         return owner.equals(player.m_20148_());
      } else {
         UUID thrower = getItemEntityUuid(item, "getThrower");
         if (thrower != null) {
            return thrower.equals(player.m_20148_());
         } else {
            return player.m_20280_(item) <= 64.0;
         }
      }
   }

   // Calls a UUID getter on the item entity by name; null when it is missing or returns no UUID.
   private static UUID getItemEntityUuid(ItemEntity item, String methodName) {
      try {
         // getMethod finds public methods only, so a missing or non-public getter ends in the
         // catch and gives null, as does a getter returning something other than a UUID.
         Method method = item.getClass().getMethod(methodName);
         Object result = method.invoke(item);
         return result instanceof UUID ? (UUID)result : null;
      } catch (ReflectiveOperationException ignored) {
         return null;
      }
   }

   /**
    * Splits one item off the entity's stack: the copy becomes the carried item, and the entity is
    * discarded if nothing remains or given the smaller stack otherwise. The tracked entry is
    * removed while the entity is still in its level. Saving the copy under RETRIEVE_STACK and
    * removing the item UUID key makes the next tick deliver instead of pick up.
    */
   private static void pickUpDroppedMiraculous(LivingEntity kwami, ItemEntity item, CompoundTag data) {
      ItemStack stack = item.m_32055_();
      ItemStack carried = stack.m_41777_();
      carried.m_41764_(1);
      removeTrackedDroppedMiraculous(item);
      stack.m_41774_(1);
      if (stack.m_41619_()) {
         item.m_146870_();
      } else {
         item.m_32045_(stack);
      }

      CompoundTag itemTag = new CompoundTag();
      carried.m_41739_(itemTag);
      data.m_128365_("BeldeBexRetrieveMiraculous", itemTag);
      data.m_128473_("BeldeBexRetrieveMiraculousItem");
      clearRetrievalMovementMemory(data);
      setDisplayedHeldItem(kwami, carried);
      kwami.m_20256_(Vec3.f_82478_);
      kwami.m_9236_().m_5594_((Player)null, kwami.m_20183_(), SoundEvents.f_12019_, SoundSource.NEUTRAL, 0.45F, 1.35F);
   }

   /**
    * Aims at the item's base raised by half its height, capped at 0.2 blocks.
    */
   private static Vec3 droppedMiraculousPickupTarget(ItemEntity item) {
      return item.m_20182_().m_82520_(0.0, Math.min(0.2, item.m_20206_() * 0.5), 0.0);
   }

   /**
    * Reached when the kwami's box grown by 1.1 meets the item's box grown by 0.35, or when the
    * target is within 2.25 blocks horizontally (5.0625 = 2.25²) and 2.5 vertically.
    */
   private static boolean canReachDroppedMiraculous(LivingEntity kwami, ItemEntity item, Vec3 target) {
      if (kwami.m_20191_().m_82400_(1.1).m_82381_(item.m_20191_().m_82400_(0.35))) {
         return true;
      } else {
         Vec3 delta = target.m_82546_(kwami.m_20182_());
         double horizontalDistanceSqr = delta.f_82479_ * delta.f_82479_ + delta.f_82481_ * delta.f_82481_;
         return horizontalDistanceSqr <= 5.0625 && Math.abs(delta.f_82480_) <= 2.5;
      }
   }

   /**
    * The carried item is shown in the kwami's hand every tick. It flies toward 0.7 of
    * player.m_20192_() above the player's feet until the squared distance is 1.35 or less, about
    * 1.16 blocks. On delivery the carry keys are cleared first, then the item is equipped through
    * equipMiraculousInCurios or put in the inventory, and the kwami is attached to the holder and
    * restored.
    */
   private static boolean deliverRetrievedMiraculous(LivingEntity kwami, KwamiController controller, CompoundTag data) {
      ItemStack carried = ItemStack.m_41712_(data.m_128469_("BeldeBexRetrieveMiraculous"));
      setDisplayedHeldItem(kwami, carried);
      if (carried.m_41619_()) {
         data.m_128473_("BeldeBexRetrieveMiraculous");
         data.m_128473_("BeldeBexRetrieveMiraculousItem");
         clearRetrievalMovementMemory(data);
         setDisplayedHeldItem(kwami, ItemStack.f_41583_);
         return false;
      } else {
         ServerPlayer player = controller.player();
         Vec3 target = player.m_20182_().m_82520_(0.0, player.m_20192_() * 0.7, 0.0);
         if (kwami.m_20182_().m_82557_(target) > 1.35) {
            flyTowardRetrieval(kwami, target, RETRIEVE_MOVE_SPEED);
            setAnimation(kwami, "fly");
            return true;
         } else {
            data.m_128473_("BeldeBexRetrieveMiraculous");
            data.m_128473_("BeldeBexRetrieveMiraculousItem");
            clearRetrievalMovementMemory(data);
            if (!MiracleBoxKwamiEvents.equipMiraculousInCurios(player, controller.bond().kwamiType(), carried)) {
               giveRetrievedMiraculousToInventory(player, carried);
            } else {
               player.m_9236_().m_5594_((Player)null, player.m_20183_(), SoundEvents.f_11675_, SoundSource.PLAYERS, 0.6F, 1.2F);
            }

            MiracleBoxKwamiEvents.attachKwamiToMiraculousHolder(kwami, player, controller.bond().kwamiType());
            restoreAfterRetrieval(kwami, controller);
            return true;
         }
      }
   }

   /**
    * Returns a kwami to normal flight after retrieval: no-clip from the bond setting, zero
    * movement, an empty hand and the fly animation.
    */
   private static void restoreAfterRetrieval(LivingEntity kwami, KwamiController controller) {
      kwami.m_20242_(true);
      kwami.f_19794_ = controller.bond().noClipEnabled();
      kwami.m_20256_(Vec3.f_82478_);
      setDisplayedHeldItem(kwami, ItemStack.f_41583_);
      if (kwami instanceof Mob) {
         Mob mob = (Mob)kwami;
         mob.m_21557_(false);
         mob.m_21573_().m_26573_();
         mob.m_21530_();
      }

      setAnimation(kwami, "fly");
      kwami.f_19864_ = true;
   }

   /**
    * Adds one copy to the inventory, or drops it at the player when that fails; the no-curio-slot
    * message is sent in both cases.
    */
   private static void giveRetrievedMiraculousToInventory(ServerPlayer player, ItemStack stack) {
      ItemStack returned = stack.m_41777_();
      returned.m_41764_(1);
      if (!player.m_150109_().m_36054_(returned)) {
         player.m_36176_(returned, false);
      }

      player.m_213846_(Component.m_237115_("message.kwami_plus.retrieve.no_curio_slot"));
   }

   /**
    * Decides whom a dropped miraculous belongs to: an existing ownership tag; else the dropper if
    * they have an ally bond, with a tag written onto the stack; else a known stolen owner, also
    * written; else the dropper. The drop is then tracked for that owner with ready time now plus
    * the delay. NastiaTransformCompatibility runs first for the dropper and kwami type.
    */
   private static void rememberDroppedMiraculous(ItemEntity item, ServerPlayer sourcePlayer, int retrievalDelayTicks) {
      if (item != null && !item.m_32055_().m_41619_()) {
         ItemStack stack = item.m_32055_();
         ResourceLocation kwamiType = MiracleBoxKwamiEvents.getKwamiTypeForMiraculous(stack);
         if (kwamiType == null) {
            return;
         }

         NastiaTransformCompatibility.clearMiraculousIfNotActuallyPresent(sourcePlayer, kwamiType);
         Optional<KwamiBondOwnership.Owner> taggedOwner = KwamiBondOwnership.read(stack.m_41783_(), kwamiType);
         UUID ownerId = taggedOwner.map(KwamiBondOwnership.Owner::ownerId).orElse(null);
         if (ownerId == null && playerHasAllyBond(sourcePlayer, kwamiType)) {
            ownerId = sourcePlayer.m_20148_();
            // The tag is written onto the stack and the stack set back on the entity, so later
            // reads of it, such as in itemMatchesRetrievalBond, see this owner.
            KwamiBondOwnership.write(stack.m_41784_(), sourcePlayer.m_20148_(), sourcePlayer.m_36316_().getName(), kwamiType);
            item.m_32045_(stack);
         }

         if (ownerId == null) {
            Optional<KwamiBondOwnership.Owner> stolenOwner = MiracleBoxKwamiEvents.findKnownStolenOwner(sourcePlayer, kwamiType);
            if (stolenOwner.isPresent()) {
               ownerId = stolenOwner.get().ownerId();
               KwamiBondOwnership.write(stack.m_41784_(), stolenOwner.get().ownerId(), stolenOwner.get().ownerName(), kwamiType);
               item.m_32045_(stack);
            }
         }

         if (ownerId == null) {
            ownerId = sourcePlayer.m_20148_();
         }

         rememberDroppedMiraculousTarget(item, ownerId, KwamiBond.normalizeKwamiType(kwamiType), sourcePlayer.m_9236_().m_46467_() + retrievalDelayTicks);
      }
   }

   /**
    * Lets a kwami whose owner lacks an ally bond fly to that owner's tracked drop and hand it to
    * tryReturnNearbyDroppedMiraculousWithKwami. It loops over a copy of the map so entries can be
    * removed mid-loop, and only looks at entries of this kwami's normalized type, in its
    * dimension, past their ready time, whose owner is online in the same level.
    */
   private static boolean updateDroppedMiraculousBoxReturn(LivingEntity kwami) {
      if (kwami.m_9236_() instanceof ServerLevel serverLevel) {
         ResourceLocation entityType = ForgeRegistries.ENTITY_TYPES.getKey(kwami.m_6095_());
         if (entityType == null) {
            return false;
         } else {
            ResourceLocation normalizedKwamiType = KwamiBond.normalizeKwamiType(entityType);
            Iterator targetIterator = Map.copyOf(DROPPED_MIRACULOUS_TARGETS).entrySet().iterator();

            while(true) {
               Map.Entry entry;
               DroppedMiraculousKey key;
               DroppedMiraculousTarget target;
               ServerPlayer owner;
               do {
                  do {
                     do {
                        do {
                           if (!targetIterator.hasNext()) {
                              return false;
                           }

                           entry = (Map.Entry)targetIterator.next();
                           key = (DroppedMiraculousKey)entry.getKey();
                           target = (DroppedMiraculousTarget)entry.getValue();
                        } while(!key.kwamiType().equals(normalizedKwamiType));
                     } while(target == null);
                  } while(!target.dimension().equals(serverLevel.m_46472_().m_135782_()));
               } while(serverLevel.m_46467_() < target.readyGameTime());

               owner = serverLevel.m_7654_().m_6846_().m_11259_(key.ownerId());
               if (owner == null || owner.m_284548_() != serverLevel) {
                  continue;
               }

               // Owners with an ally bond are skipped; their entries are left to
               // updateDroppedMiraculousRetrieval.
               if (playerHasAllyBond(owner, normalizedKwamiType)) {
                  continue;
               }

               ensureChunkLoaded(serverLevel, target.position());
               Entity trackedEntity = serverLevel.m_8791_(target.itemId());
               if (trackedEntity instanceof ItemEntity) {
                  ItemEntity item = (ItemEntity)trackedEntity;
                  if (item.m_6084_() && !item.m_32055_().m_41619_()) {
                     ResourceLocation itemKwamiType = MiracleBoxKwamiEvents.getKwamiTypeForMiraculous(item.m_32055_());
                     if (itemKwamiType != null && KwamiBond.normalizeKwamiType(itemKwamiType).equals(normalizedKwamiType)) {
                        // Flies while the m_20280_ value to the item exceeds 2.25 (1.5 blocks),
                        // aiming 0.3 above it.
                        if (kwami.m_20280_(item) > 2.25) {
                           flyTowardRetrieval(kwami, item.m_20182_().m_82520_(0.0, 0.3, 0.0), RETRIEVE_MOVE_SPEED);
                           setAnimation(kwami, "fly");
                           return true;
                        }

                        if (MiracleBoxKwamiEvents.tryReturnNearbyDroppedMiraculousWithKwami(owner, kwami, normalizedKwamiType)) {
                           removeTrackedDroppedMiraculous(item);
                           return true;
                        }
                     }
                     // An alive item with the wrong type, or one that could not be returned, keeps
                     // its entry; a missing, dead or emptied item reaches the removal below.
                     continue;
                  }
               }

               DROPPED_MIRACULOUS_TARGETS.remove(key);
            }
         }
      } else {
         return false;
      }
   }

   /**
    * Ally means a bond of 100 or more on the normalized type; no capability or no bond entry gives
    * false.
    */
   private static boolean playerHasAllyBond(ServerPlayer player, ResourceLocation kwamiType) {
      ResourceLocation normalizedKwamiType = KwamiBond.normalizeKwamiType(kwamiType);
      return player.getCapability(KwamiBondProvider.KWAMI_BOND).resolve().flatMap((bond) -> {
         return bond.getBond(normalizedKwamiType);
      }).map((entry) -> {
         return entry.percent() >= 100;
      }).orElse(false);
   }

   /**
    * Uses this controller's tracked entry in the level's dimension and returns null before its
    * ready time. After it, the exact item is used if valid, otherwise the closest matching item
    * within 24 blocks of the recorded position, and either way the entry is rewritten.
    */
   private static ItemEntity findTrackedDroppedMiraculousForAlly(ServerLevel level, LivingEntity kwami, KwamiController controller) {
      DroppedMiraculousKey key = droppedMiraculousKey(controller);
      DroppedMiraculousTarget target = DROPPED_MIRACULOUS_TARGETS.get(key);
      if (target != null && target.dimension().equals(level.m_46472_().m_135782_())) {
         if (level.m_46467_() < target.readyGameTime()) {
            return null;
         } else {
            ensureChunkLoaded(level, target.position());
            Entity entity = level.m_8791_(target.itemId());
            if (entity instanceof ItemEntity) {
               ItemEntity item = (ItemEntity)entity;
               if (item.m_6084_() && !item.m_32055_().m_41619_() && itemMatchesRetrievalBond(item, controller)) {
                  // The three-argument overload uses the current game time as ready time, so each
                  // successful lookup refreshes the entry's position and restarts the 6000-tick
                  // expiry clock.
                  rememberDroppedMiraculousTarget(item, controller.player().m_20148_(), controller.bond().kwamiType());
                  return item;
               }
            }

            ItemEntity recovered = findClosestDroppedMiraculousInArea(level, kwami, controller, (new AABB(target.position())).m_82400_(24.0), null);
            if (recovered != null) {
               rememberDroppedMiraculousTarget(recovered, controller.player().m_20148_(), controller.bond().kwamiType());
               return recovered;
            } else {
               // Example: an entry ready at 10000 with nothing found survives until a lookup after
               // game time 16000.
               if (level.m_46467_() - target.readyGameTime() > RETRIEVE_TRACKED_TARGET_EXPIRY_TICKS) {
                  DROPPED_MIRACULOUS_TARGETS.remove(key);
               }

               return null;
            }
         }
      } else {
         return null;
      }
   }

   /**
    * True when the item has this controller's tracked UUID and dimension; ready time is not
    * considered here.
    */
   private static boolean isTrackedDroppedMiraculous(ItemEntity item, KwamiController controller) {
      DroppedMiraculousKey key = droppedMiraculousKey(controller);
      DroppedMiraculousTarget target = DROPPED_MIRACULOUS_TARGETS.get(key);
      return target != null && target.itemId().equals(item.m_20148_()) && target.dimension().equals(item.m_9236_().m_46472_().m_135782_());
   }

   private static boolean isTrackedDroppedMiraculousWaiting(ItemEntity item, KwamiController controller) {
      if (item.m_9236_() instanceof ServerLevel level) {
         DroppedMiraculousKey key = droppedMiraculousKey(controller);
         DroppedMiraculousTarget target = DROPPED_MIRACULOUS_TARGETS.get(key);
         return target != null && target.itemId().equals(item.m_20148_()) && target.dimension().equals(level.m_46472_().m_135782_()) && level.m_46467_() < target.readyGameTime();
      } else {
         return false;
      }
   }

   private static DroppedMiraculousTarget getTrackedDroppedMiraculousTarget(ServerLevel level, KwamiController controller) {
      DroppedMiraculousTarget target = DROPPED_MIRACULOUS_TARGETS.get(droppedMiraculousKey(controller));
      return target != null && target.dimension().equals(level.m_46472_().m_135782_()) ? target : null;
   }

   private static DroppedMiraculousKey droppedMiraculousKey(KwamiController controller) {
      return new DroppedMiraculousKey(controller.player().m_20148_(), controller.bond().kwamiType());
   }

   /**
    * After the ready time the kwami flies toward the recorded block position; before it, or
    * outside a server level, it stays in retrieval flight mode with its movement scaled by 0.6 per
    * tick.
    */
   private static void reserveTrackedDroppedMiraculousRetrieval(LivingEntity kwami, DroppedMiraculousTarget target) {
      if (kwami.m_9236_() instanceof ServerLevel level) {
         if (level.m_46467_() >= target.readyGameTime()) {
            ensureChunkLoaded(level, target.position());
            flyTowardRetrieval(kwami, Vec3.m_82512_(target.position()), RETRIEVE_MOVE_SPEED);
         } else {
            prepareRetrievalFlight(kwami);
            kwami.m_20256_(kwami.m_20184_().m_82490_(0.6));
            kwami.f_19864_ = true;
         }
      } else {
         prepareRetrievalFlight(kwami);
         kwami.m_20256_(kwami.m_20184_().m_82490_(0.6));
         kwami.f_19864_ = true;
      }

      setAnimation(kwami, "fly");
   }

   private static void rememberDroppedMiraculousTarget(ItemEntity item, UUID ownerId, ResourceLocation kwamiType) {
      rememberDroppedMiraculousTarget(item, ownerId, kwamiType, item.m_9236_().m_46467_());
   }

   /**
    * Replaces any earlier entry for the same owner and normalized type.
    */
   private static void rememberDroppedMiraculousTarget(ItemEntity item, UUID ownerId, ResourceLocation kwamiType, long readyGameTime) {
      DROPPED_MIRACULOUS_TARGETS.put(new DroppedMiraculousKey(ownerId, KwamiBond.normalizeKwamiType(kwamiType)), new DroppedMiraculousTarget(item.m_20148_(), item.m_9236_().m_46472_().m_135782_(), item.m_20183_(), readyGameTime));
   }

   /**
    * Removes entries for this item UUID and dimension under any owner key.
    */
   private static void removeTrackedDroppedMiraculous(ItemEntity item) {
      DROPPED_MIRACULOUS_TARGETS.entrySet().removeIf((entry) -> {
         return entry.getValue().itemId().equals(item.m_20148_()) && entry.getValue().dimension().equals(item.m_9236_().m_46472_().m_135782_());
      });
   }

   /**
    * Called before each UUID lookup of a tracked item, with the item's recorded block position.
    */
   private static void ensureChunkLoaded(ServerLevel level, BlockPos pos) {
      level.m_46865_(pos);
   }

   /**
    * Any bond entry is enough, whatever its percent, as is owning the kwami through the box or
    * holding a matching miraculous.
    */
   private static boolean canCarryKwami(ServerPlayer player, LivingEntity kwami, ResourceLocation kwamiType) {
      boolean hasBond = player.getCapability(KwamiBondProvider.KWAMI_BOND).resolve().map((bond) -> {
         return bond.hasBond(kwamiType);
      }).orElse(false);
      return hasBond || MiracleBoxKwamiEvents.isOwnedBoxKwami(kwami, player) || MiracleBoxKwamiEvents.playerHasMatchingMiraculous(player, kwamiType);
   }

   /**
    * Unfreezes first so freezing and perching are never both active. The added-by and added-tick
    * keys let wasJustPerchedBy ignore another interaction this tick. Bond data is updated only if
    * the player already has a bond for this type. The kwami is placed on its slot in the same
    * call.
    */
   private static void perchKwami(ServerPlayer player, LivingEntity kwami, ResourceLocation kwamiType, int slot) {
      if (isFrozen(kwami)) {
         releaseFrozen(kwami);
      }

      CompoundTag data = kwami.getPersistentData();
      data.m_128362_("BeldeBexPerchOwner", player.m_20148_());
      data.m_128405_("BeldeBexPerchSlot", slot);
      data.m_128362_("BeldeBexPerchAddedBy", player.m_20148_());
      data.m_128356_("BeldeBexPerchAddedTick", player.m_9236_().m_46467_());
      KwamiBondNetwork.syncPerch(kwami, player, slot, true);
      player.getCapability(KwamiBondProvider.KWAMI_BOND).ifPresent((bond) -> {
         if (bond.hasBond(kwamiType)) {
            bond.updateKnownKwamiEntity(kwamiType, kwami.m_20148_(), kwami.m_5446_().getString());
            MiracleBoxKwamiEvents.claimBondOwnership(player, kwamiType, kwami);
            KwamiBondNetwork.syncTo(player, bond);
         }
      });
      holdPerchedKwami(kwami, player, slot);
      player.m_9236_().m_5594_((Player)null, player.m_20183_(), SoundEvents.f_11678_, SoundSource.PLAYERS, 0.45F, 1.35F);
      player.m_213846_(Component.m_237110_("message.kwami_plus.perch.added", kwami.m_5446_(), Component.m_237113_(perchSlotName(slot))));
   }

   /**
    * Syncs the removal with the stored slot before clearing it, then sets the kwami 0.85 blocks
    * ahead along the horizontal look direction at 0.75 of player.m_20192_(), with a push of 0.14
    * forward and 0.08 up. No-clip comes from the game rule, not the bond.
    */
   private static void removePerchedKwami(ServerPlayer player, LivingEntity kwami) {
      CompoundTag data = kwami.getPersistentData();
      KwamiBondNetwork.syncPerch(kwami, player, data.m_128451_("BeldeBexPerchSlot"), false);
      clearPerchData(kwami);
      Vec3 look = player.m_20154_();
      Vec3 drop = player.m_20182_().m_82520_(look.f_82479_ * 0.85, player.m_20192_() * 0.75, look.f_82481_ * 0.85);
      kwami.m_7678_(drop.m_7096_(), drop.m_7098_(), drop.m_7094_(), player.m_146908_(), 0.0F);
      kwami.m_20334_(look.f_82479_ * 0.14, 0.08, look.f_82481_ * 0.14);
      kwami.m_20242_(true);
      kwami.f_19794_ = player.m_9236_().m_46469_().m_46207_(NastyasMiracleStonesModModGameRules.KWAMI_NO_CLIPPING);
      kwami.m_20124_(Pose.STANDING);
      kwami.m_146926_(0.0F);
      if (kwami instanceof Mob) {
         Mob mob = (Mob)kwami;
         mob.m_21557_(false);
         mob.m_21573_().m_26573_();
      }

      setAnimation(kwami, "fly");
      kwami.f_19864_ = true;
      player.m_9236_().m_5594_((Player)null, player.m_20183_(), SoundEvents.f_12642_, SoundSource.PLAYERS, 0.35F, 1.55F);
      player.m_213846_(Component.m_237110_("message.kwami_plus.perch.removed", kwami.m_5446_()));
   }

   /**
    * Public release for the perched kwami picked by findLookedPerchedKwami within 4 blocks; false
    * when none is found or the level is not a server level.
    */
   public static boolean releaseLookedPerchedKwami(ServerPlayer player) {
      if (!(player.m_9236_() instanceof ServerLevel level)) {
         return false;
      } else {
         LivingEntity kwami = findLookedPerchedKwami(player, level);
         if (kwami == null) {
            return false;
         } else {
            removePerchedKwami(player, kwami);
            return true;
         }
      }
   }

   /**
    * Returns true while the kwami stays perched, which ends updateKwamiBehavior for the tick. A
    * slot out of range or used by another of the owner's kwami is moved to the first free one:
    * with two kwami on slot 1, the first to tick moves to slot 0 and the second then finds slot 1
    * free. With no free slot, or no living owner in this level, the kwami is released and false
    * returned.
    */
   private static boolean updatePerchedKwami(LivingEntity kwami) {
      CompoundTag data = kwami.getPersistentData();
      if (!data.m_128403_("BeldeBexPerchOwner")) {
         return false;
      } else if (!(kwami.m_9236_() instanceof ServerLevel level)) {
         // Outside a server level the perch is kept and reported as handled.
         return true;
      } else {
         Entity ownerEntity = level.m_46003_(data.m_128342_("BeldeBexPerchOwner"));
         if (ownerEntity instanceof ServerPlayer player) {
            if (player.m_6084_()) {
               int slot = data.m_128451_("BeldeBexPerchSlot");
               if (slot < 0 || slot >= PERCH_SLOT_COUNT || perchSlotIsTakenByAnother(player, kwami, slot)) {
                  slot = firstOpenPerchSlot(player, kwami);
                  if (slot < 0) {
                     KwamiBondNetwork.syncPerch(kwami, player, data.m_128451_("BeldeBexPerchSlot"), false);
                     clearPerchData(kwami);
                     restoreReleasedPerch(kwami, level);
                     return false;
                  }

                  data.m_128405_("BeldeBexPerchSlot", slot);
                  KwamiBondNetwork.syncPerch(kwami, player, slot, true);
               }

               holdPerchedKwami(kwami, player, slot);
               return true;
            }
         }

         KwamiBondNetwork.syncPerch(kwami, data.m_128342_("BeldeBexPerchOwner"), data.m_128451_("BeldeBexPerchSlot"), false);
         clearPerchData(kwami);
         restoreReleasedPerch(kwami, level);
         return false;
      }
   }

   /**
    * Snaps the kwami to its slot facing the player's body yaw, with zero movement, no-clip and the
    * empty animation; Mob kwami also get m_21573_().m_26573_() and m_21557_(true).
    */
   private static void holdPerchedKwami(LivingEntity kwami, ServerPlayer player, int slot) {
      Vec3 target = perchPosition(player, slot);
      float yaw = bodyYaw(player);
      snapPerchedKwamiTo(kwami, target, yaw);
      setPerchedCollisionFootprint(kwami, target);
      kwami.m_20256_(Vec3.f_82478_);
      kwami.m_20242_(true);
      kwami.f_19794_ = true;
      kwami.m_20124_(Pose.STANDING);
      kwami.m_146926_(0.0F);
      kwami.f_19789_ = 0.0F;
      if (kwami instanceof Mob) {
         Mob mob = (Mob)kwami;
         mob.m_21573_().m_26573_();
         mob.m_21557_(true);
      }

      setAnimation(kwami, "empty");
   }

   // Picks the perched kwami closest to the player's line of sight.
   private static LivingEntity findLookedPerchedKwami(ServerPlayer player, ServerLevel level) {
      Vec3 eye = player.m_146892_();
      Vec3 look = player.m_20154_().m_82541_();
      LivingEntity onlyCandidate = null;
      LivingEntity bestCandidate = null;
      double bestScore = Double.NEGATIVE_INFINITY;
      int candidateCount = 0;
      AABB searchArea = player.m_20191_().m_82400_(PERCH_RELEASE_SEARCH_RADIUS);
      Iterator candidateIterator = level.m_6443_(LivingEntity.class, searchArea, (entity) -> {
         return BeldeBexTags.isSupportedKwami(entity.m_6095_()) && isPerchedBy(entity, player);
      }).iterator();

      while(true) {
         while(candidateIterator.hasNext()) {
            LivingEntity candidate = (LivingEntity)candidateIterator.next();
            ++candidateCount;
            onlyCandidate = candidate;
            int slot = candidate.getPersistentData().m_128451_("BeldeBexPerchSlot");
            // Targets are raised 0.005, the middle of the 0.01-tall perch box.
            Vec3 target = perchPosition(player, slot).m_82520_(0.0, 0.005, 0.0);
            Vec3 toTarget = target.m_82546_(eye);
            double distance = toTarget.m_82553_();
            if (distance < 0.001) {
               return candidate;
            }

            // Score is the cosine between the look and target directions minus 0.02 per block.
            // Example: a shoulder at dot 0.90, 1 block away, scores 0.88; the head at dot 0.95,
            // 0.5 blocks away, scores 0.94 and wins.
            double score = look.m_82526_(toTarget.m_82541_()) - distance * 0.02;
            if (score > bestScore) {
               bestScore = score;
               bestCandidate = candidate;
            }
         }

         // A lone candidate is returned whatever its score.
         if (candidateCount == 1) {
            return onlyCandidate;
         }

         return bestCandidate;
      }
   }

   /**
    * Replaces the kwami's collision box with a 0.01 by 0.01 by 0.01 box whose base sits at the
    * perch point.
    */
   private static void setPerchedCollisionFootprint(LivingEntity kwami, Vec3 target) {
      kwami.m_20011_(new AABB(target.f_82479_ - PERCH_COLLISION_HALF_WIDTH, target.f_82480_, target.f_82481_ - PERCH_COLLISION_HALF_WIDTH, target.f_82479_ + PERCH_COLLISION_HALF_WIDTH, target.f_82480_ + PERCH_COLLISION_HEIGHT, target.f_82481_ + PERCH_COLLISION_HALF_WIDTH));
   }

   /**
    * Builds right and forward vectors from body yaw. Shoulders sit 0.56 to the side, 0.02 back and
    * 0.24 below player.m_20192_(); the head sits 0.01 forward and 0.1 above it. At yaw 0, right is
    * (-1, 0, 0) and forward (0, 0, 1), so the left shoulder lands at x + 0.56. Any other slot gets
    * the unshifted point at m_20192_() height.
    */
   private static Vec3 perchPosition(ServerPlayer player, int slot) {
      double yaw = Math.toRadians(bodyYaw(player));
      Vec3 right = new Vec3(-Math.cos(yaw), 0.0, -Math.sin(yaw));
      Vec3 forward = new Vec3(-Math.sin(yaw), 0.0, Math.cos(yaw));
      Vec3 base = player.m_20182_();
      Vec3 position;
      switch(slot) {
      case PERCH_SLOT_LEFT_SHOULDER:
         position = base.m_82549_(right.m_82490_(-0.56)).m_82549_(forward.m_82490_(-0.02)).m_82520_(0.0, player.m_20192_() - 0.24, 0.0);
         break;
      case PERCH_SLOT_HEAD:
         position = base.m_82549_(forward.m_82490_(0.01)).m_82520_(0.0, player.m_20192_() + 0.1, 0.0);
         break;
      case PERCH_SLOT_RIGHT_SHOULDER:
         position = base.m_82549_(right.m_82490_(0.56)).m_82549_(forward.m_82490_(-0.02)).m_82520_(0.0, player.m_20192_() - 0.24, 0.0);
         break;
      default:
         position = base.m_82520_(0.0, player.m_20192_(), 0.0);
      }

      return position;
   }

   /**
    * Returns a released kwami to flight, with no-clip from the game rule and m_21557_(false) for
    * Mob kwami.
    */
   private static void restoreReleasedPerch(LivingEntity kwami, Level level) {
      kwami.m_20242_(true);
      kwami.f_19794_ = level.m_46469_().m_46207_(NastyasMiracleStonesModModGameRules.KWAMI_NO_CLIPPING);
      kwami.m_20124_(Pose.STANDING);
      kwami.m_146926_(0.0F);
      if (kwami instanceof Mob) {
         Mob mob = (Mob)kwami;
         mob.m_21557_(false);
         mob.m_21573_().m_26573_();
      }

      setAnimation(kwami, "fly");
      kwami.f_19864_ = true;
   }

   /**
    * Besides the position call, the stored coordinate and yaw fields are all set to the same
    * values so every copy agrees after the snap.
    */
   private static void snapPerchedKwamiTo(LivingEntity kwami, Vec3 target, float yaw) {
      kwami.m_7678_(target.m_7096_(), target.m_7098_(), target.m_7094_(), yaw, 0.0F);
      kwami.f_19854_ = target.m_7096_();
      kwami.f_19855_ = target.m_7098_();
      kwami.f_19856_ = target.m_7094_();
      kwami.f_19860_ = 0.0F;
      kwami.f_19859_ = yaw;
      kwami.f_20883_ = yaw;
      kwami.f_20884_ = yaw;
      kwami.f_20885_ = yaw;
      kwami.f_20886_ = yaw;
   }

   private static float bodyYaw(ServerPlayer player) {
      return player.f_20883_;
   }

   /**
    * Returns the first slot, in order left shoulder, head, right shoulder, not used by another
    * kwami of this player, or -1 when all are used.
    */
   private static int firstOpenPerchSlot(ServerPlayer player, LivingEntity ignoredKwami) {
      for(int slot = 0; slot < PERCH_SLOT_COUNT; ++slot) {
         if (!perchSlotIsTakenByAnother(player, ignoredKwami, slot)) {
            return slot;
         }
      }

      return -1;
   }

   /**
    * Looks within 6 blocks for other supported kwami perched by this player on that slot. Outside
    * a server level every slot counts as taken, so firstOpenPerchSlot returns -1 there.
    */
   private static boolean perchSlotIsTakenByAnother(ServerPlayer player, LivingEntity ignoredKwami, int slot) {
      if (!(player.m_9236_() instanceof ServerLevel level)) {
         return true;
      } else {
         AABB searchArea = player.m_20191_().m_82400_(6.0);
         return !level.m_6443_(LivingEntity.class, searchArea, (entity) -> {
            if (entity != ignoredKwami && BeldeBexTags.isSupportedKwami(entity.m_6095_())) {
               CompoundTag data = entity.getPersistentData();
               return data.m_128403_("BeldeBexPerchOwner") && data.m_128342_("BeldeBexPerchOwner").equals(player.m_20148_()) && data.m_128451_("BeldeBexPerchSlot") == slot;
            } else {
               return false;
            }
         }).isEmpty();
      }
   }

   private static boolean isPerchedBy(LivingEntity kwami, ServerPlayer player) {
      CompoundTag data = kwami.getPersistentData();
      return data.m_128403_("BeldeBexPerchOwner") && data.m_128342_("BeldeBexPerchOwner").equals(player.m_20148_());
   }

   /**
    * True only for the same player and the exact game tick in which the perch was added.
    */
   private static boolean wasJustPerchedBy(LivingEntity kwami, ServerPlayer player) {
      CompoundTag data = kwami.getPersistentData();
      return data.m_128403_("BeldeBexPerchAddedBy") && data.m_128342_("BeldeBexPerchAddedBy").equals(player.m_20148_()) && data.m_128454_("BeldeBexPerchAddedTick") == player.m_9236_().m_46467_();
   }

   private static void clearPerchData(LivingEntity kwami) {
      CompoundTag data = kwami.getPersistentData();
      data.m_128473_("BeldeBexPerchOwner");
      data.m_128473_("BeldeBexPerchSlot");
      data.m_128473_("BeldeBexPerchAddedBy");
      data.m_128473_("BeldeBexPerchAddedTick");
   }

   /**
    * Plain English names sent as literal chat text; an unknown slot shows as shoulder.
    */
   private static String perchSlotName(int slot) {
      String name;
      switch(slot) {
      case PERCH_SLOT_LEFT_SHOULDER:
         name = "left shoulder";
         break;
      case PERCH_SLOT_HEAD:
         name = "head";
         break;
      case PERCH_SLOT_RIGHT_SHOULDER:
         name = "right shoulder";
         break;
      default:
         name = "shoulder";
      }

      return name;
   }

   private static void flyToward(LivingEntity kwami, Vec3 target, double maxSpeed) {
      Vec3 direction = target.m_82546_(kwami.m_20182_());
      double distance = direction.m_82553_();
      if (distance <= 0.03) {
         kwami.m_20256_(kwami.m_20184_().m_82490_(0.35));
         kwami.m_20242_(true);
      } else {
         double speed = Math.min(maxSpeed, 0.16 + distance * 0.1);
         Vec3 wantedMovement = direction.m_82541_().m_82490_(speed);
         Vec3 movement = kwami.m_20184_().m_82490_(0.45).m_82549_(wantedMovement.m_82490_(0.55));
         if (movement.m_82553_() > maxSpeed) {
            movement = movement.m_82541_().m_82490_(maxSpeed);
         }

         kwami.m_20256_(movement);
         kwami.m_20242_(true);
         kwami.m_146922_((float)(Math.atan2(movement.m_7094_(), movement.m_7096_()) * 180.0 / Math.PI) - 90.0F);
         kwami.m_5616_(kwami.m_146908_());
         kwami.f_19864_ = true;
      }
   }

   /**
    * Copies the stack and trims it to one item, so the hand shows a single item. The entity is
    * updated only when the shown item differs, and clients are resynced on a change and every 40
    * ticks of the kwami's tick count.
    */
   private static void setDisplayedHeldItem(LivingEntity kwami, ItemStack stack) {
      ItemStack display = stack.m_41777_();
      if (!display.m_41619_()) {
         display.m_41764_(1);
      }

      boolean changed = !sameDisplayStack(kwami.m_21205_(), display);
      if (changed) {
         kwami.m_21008_(InteractionHand.MAIN_HAND, display);
         kwami.f_19864_ = true;
      }

      if (changed || kwami.f_19797_ % 40 == 0) {
         KwamiBondNetwork.syncKwamiHeldItem(kwami, display);
      }

   }

   /**
    * Equal count plus m_150942_ equality; counts compare the trimmed display copies.
    */
   private static boolean sameDisplayStack(ItemStack first, ItemStack second) {
      return first.m_41613_() == second.m_41613_() && ItemStack.m_150942_(first, second);
   }

   /**
    * Three cases: within 0.08 blocks the stall memory is cleared and movement damped; beyond 64
    * blocks with no player in view range the kwami jumps to 12 blocks short of the target;
    * otherwise stall recovery may step it, else it flies. Example: 100 blocks away and unseen, it
    * is moved 88 blocks and then flies the last 12.
    */
   private static void flyTowardRetrieval(LivingEntity kwami, Vec3 target, double maxSpeed) {
      prepareRetrievalFlight(kwami);
      CompoundTag data = kwami.getPersistentData();
      Vec3 direction = target.m_82546_(kwami.m_20182_());
      double distance = direction.m_82553_();
      if (distance <= 0.08) {
         clearRetrievalMovementMemory(data);
         kwami.m_20256_(kwami.m_20184_().m_82490_(0.35));
      } else if (distance > RETRIEVE_LONG_DISTANCE_CATCHUP_DISTANCE && !isVisibleToAnyPlayer(kwami)) {
         // Far away and unseen: jump most of the way instead of flying.
         Vec3 normal = direction.m_82541_();
         Vec3 catchUpPosition = target.m_82546_(normal.m_82490_(RETRIEVE_LONG_DISTANCE_TARGET_GAP));
         kwami.m_6021_(catchUpPosition.m_7096_(), catchUpPosition.m_7098_(), catchUpPosition.m_7094_());
         kwami.m_20256_(normal.m_82490_(Math.min(maxSpeed, 0.48)));
         kwami.m_146922_((float)(Math.atan2(normal.m_7094_(), normal.m_7096_()) * 180.0 / Math.PI) - 90.0F);
         kwami.m_5616_(kwami.m_146908_());
         // The jump point becomes the stall baseline and the stall count restarts.
         rememberRetrievalPosition(data, catchUpPosition);
         data.m_128405_("BeldeBexRetrieveStuckTicks", 0);
         kwami.f_19864_ = true;
      } else if (!recoverStuckRetrieval(kwami, data, target, direction, distance, maxSpeed)) {
         flyTowardRetrievalTarget(kwami, target, maxSpeed);
      }
   }

   /**
    * Called at every retrieval flight step: sets f_19794_ and m_20242_ on, clears m_6853_ and
    * f_19789_, and for a Mob sets m_21557_(true), calls m_21530_() and m_21573_().m_26573_().
    */
   private static void prepareRetrievalFlight(LivingEntity kwami) {
      kwami.f_19794_ = true;
      kwami.m_20242_(true);
      kwami.m_6853_(false);
      kwami.f_19789_ = 0.0F;
      if (kwami instanceof Mob) {
         Mob mob = (Mob)kwami;
         mob.m_21557_(true);
         mob.m_21530_();
         mob.m_21573_().m_26573_();
      }

   }

   /**
    * Speed is min(max, 0.16 + 0.1 × distance), blended 35 percent old movement and 65 percent
    * wanted, capped at max, and trimmed so it never passes the target; the position is moved
    * directly as well. Example: from rest 3 blocks away with max 0.58, speed is 0.46 and the step
    * 0.299 blocks.
    */
   private static void flyTowardRetrievalTarget(LivingEntity kwami, Vec3 target, double maxSpeed) {
      Vec3 direction = target.m_82546_(kwami.m_20182_());
      double distance = direction.m_82553_();
      if (distance <= 0.03) {
         kwami.m_20256_(kwami.m_20184_().m_82490_(0.35));
         kwami.m_20242_(true);
      } else {
         double speed = Math.min(maxSpeed, 0.16 + distance * 0.1);
         Vec3 wantedMovement = direction.m_82541_().m_82490_(speed);
         Vec3 movement = kwami.m_20184_().m_82490_(0.35).m_82549_(wantedMovement.m_82490_(0.65));
         if (movement.m_82553_() > maxSpeed) {
            movement = movement.m_82541_().m_82490_(maxSpeed);
         }

         if (movement.m_82553_() > distance) {
            movement = direction.m_82541_().m_82490_(distance);
         }

         Vec3 next = kwami.m_20182_().m_82549_(movement);
         float yaw = (float)(Math.atan2(movement.m_7094_(), movement.m_7096_()) * 180.0 / Math.PI) - 90.0F;
         kwami.m_7678_(next.m_7096_(), next.m_7098_(), next.m_7094_(), yaw, kwami.m_146909_());
         kwami.m_20256_(movement);
         kwami.m_20242_(true);
         kwami.m_5616_(yaw);
         kwami.f_19864_ = true;
      }

   }

   // When progress stalls, steps the kwami forward through obstacles.
   private static boolean recoverStuckRetrieval(LivingEntity kwami, CompoundTag data, Vec3 target, Vec3 direction, double distance, double maxSpeed) {
      // Close to the target stalls are not tracked; the memory is reset to the current spot.
      if (distance <= RETRIEVE_STUCK_MIN_DISTANCE) {
         clearRetrievalMovementMemory(data);
         rememberRetrievalProgress(data, kwami.m_20182_(), distance);
         return false;
      } else if (!retrievalHasStalled(data, kwami.m_20182_(), distance)) {
         return false;
      } else {
         Vec3 normal = direction.m_82541_();
         kwami.f_19794_ = true;
         // The step is at most 1.35 and stops 0.2 short of the target.
         Vec3 phaseStep = kwami.m_20182_().m_82549_(normal.m_82490_(Math.min(RETRIEVE_STUCK_PHASE_STEP, distance - 0.2)));
         kwami.m_7678_(phaseStep.m_7096_(), phaseStep.m_7098_(), phaseStep.m_7094_(), kwami.m_146908_(), kwami.m_146909_());
         kwami.m_20256_(normal.m_82490_(Math.min(maxSpeed, 0.48)));
         kwami.m_146922_((float)(Math.atan2(normal.m_7094_(), normal.m_7096_()) * 180.0 / Math.PI) - 90.0F);
         kwami.m_5616_(kwami.m_146908_());
         rememberRetrievalProgress(data, phaseStep, target.m_82546_(phaseStep).m_82553_());
         setAnimation(kwami, "fly");
         kwami.f_19864_ = true;
         return true;
      }
   }

   private static void rememberRetrievalPosition(CompoundTag data, Vec3 position) {
      data.m_128347_("BeldeBexRetrieveLastX", position.m_7096_());
      data.m_128347_("BeldeBexRetrieveLastY", position.m_7098_());
      data.m_128347_("BeldeBexRetrieveLastZ", position.m_7094_());
   }

   private static void rememberRetrievalProgress(CompoundTag data, Vec3 position, double distance) {
      rememberRetrievalPosition(data, position);
      data.m_128347_("BeldeBexRetrieveLastDistance", distance);
   }

   /**
    * The first call stores a baseline. A drop of at least 0.08 since the baseline resets it;
    * otherwise the counter grows, and on the 60th stalled call a new baseline is stored and true
    * returned. Example: from baseline 5.00, distances 4.95 and 4.93 count as stalls and 4.92
    * resets.
    */
   private static boolean retrievalHasStalled(CompoundTag data, Vec3 current, double distance) {
      if (!data.m_128441_("BeldeBexRetrieveLastDistance")) {
         rememberRetrievalProgress(data, current, distance);
         data.m_128405_("BeldeBexRetrieveStuckTicks", 0);
         return false;
      } else {
         double lastDistance = data.m_128459_("BeldeBexRetrieveLastDistance");
         if (distance <= lastDistance - RETRIEVE_STUCK_PROGRESS_DISTANCE) {
            rememberRetrievalProgress(data, current, distance);
            data.m_128405_("BeldeBexRetrieveStuckTicks", 0);
            return false;
         } else {
            int stuckTicks = data.m_128451_("BeldeBexRetrieveStuckTicks") + 1;
            data.m_128405_("BeldeBexRetrieveStuckTicks", stuckTicks);
            if (stuckTicks < RETRIEVE_STUCK_RECOVERY_TICKS) {
               return false;
            } else {
               rememberRetrievalProgress(data, current, distance);
               data.m_128405_("BeldeBexRetrieveStuckTicks", 0);
               return true;
            }
         }
      }
   }

   private static void clearRetrievalMovementMemory(CompoundTag data) {
      data.m_128473_("BeldeBexRetrieveLastX");
      data.m_128473_("BeldeBexRetrieveLastY");
      data.m_128473_("BeldeBexRetrieveLastZ");
      data.m_128473_("BeldeBexRetrieveLastDistance");
      data.m_128473_("BeldeBexRetrieveStuckTicks");
   }

   /**
    * True if any player in the kwami's level has an m_20280_ value of 9216 (96 × 96) or less to
    * it.
    */
   private static boolean isVisibleToAnyPlayer(LivingEntity kwami) {
      if (kwami.m_9236_() instanceof ServerLevel level) {
         double visibleDistanceSqr = 9216.0;
         Iterator playerIterator = level.m_6907_().iterator();

         ServerPlayer player;
         do {
            if (!playerIterator.hasNext()) {
               return false;
            }

            player = (ServerPlayer)playerIterator.next();
         } while(!(player.m_20280_(kwami) <= visibleDistanceSqr));

         return true;
      } else {
         return false;
      }
   }

   /**
    * Among supported kwami within CONTROL_RANGE whose normalized type matches a miraculous the
    * player has, returns the one with the lowest m_20280_ value below 2304 (48 × 48), or null if
    * none.
    */
   private static LivingEntity findNearestOwnedKwami(ServerPlayer player) {
      if (player.m_9236_() instanceof ServerLevel serverLevel) {
         AABB searchArea = player.m_20191_().m_82400_(CONTROL_RANGE);
         LivingEntity closest = null;
         double closestDistance = 2304.0;
         Iterator kwamiIterator = serverLevel.m_6443_(LivingEntity.class, searchArea, (entity) -> {
            return BeldeBexTags.isSupportedKwami(entity.m_6095_());
         }).iterator();

         while(true) {
            while(true) {
               LivingEntity kwami;
               ResourceLocation kwamiType;
               ResourceLocation normalizedKwamiType;
               do {
                  if (!kwamiIterator.hasNext()) {
                     return closest;
                  }

                  kwami = (LivingEntity)kwamiIterator.next();
                  kwamiType = ForgeRegistries.ENTITY_TYPES.getKey(kwami.m_6095_());
               } while(kwamiType == null);

               normalizedKwamiType = KwamiBond.normalizeKwamiType(kwamiType);
               boolean hasMatchingMiraculous = MiracleBoxKwamiEvents.playerHasMatchingMiraculous(player, normalizedKwamiType);
               if (hasMatchingMiraculous) {
                  double distance = player.m_20280_(kwami);
                  if (distance < closestDistance) {
                     closest = kwami;
                     closestDistance = distance;
                  }
               }
            }
         }
      } else {
         return null;
      }
   }

   private static boolean isFrozen(LivingEntity kwami) {
      return kwami.getPersistentData().m_128471_("BeldeBexFrozen");
   }

   /**
    * Sets the sleeping pose, yaw 180, pitch -90 and the empty animation. With ground found, the
    * kwami rests on it and the grounded flag is set; without, it is pushed down at least 0.25 per
    * tick until ground is in reach.
    */
   private static void holdFrozen(LivingEntity kwami) {
      if (kwami instanceof Mob) {
         Mob mob = (Mob)kwami;
         mob.m_21573_().m_26573_();
         mob.m_21557_(true);
      }

      kwami.f_19794_ = false;
      kwami.m_20242_(false);
      kwami.m_146922_(180.0F);
      kwami.m_5616_(180.0F);
      kwami.m_146926_(-90.0F);
      kwami.m_20124_(Pose.SLEEPING);
      setAnimation(kwami, "empty");
      if (placeFrozenOnGround(kwami)) {
         kwami.getPersistentData().m_128379_("BeldeBexFrozenGrounded", true);
         kwami.m_20256_(Vec3.f_82478_);
      } else {
         Vec3 currentMovement = kwami.m_20184_();
         double fallMovement = Math.min(currentMovement.m_7098_(), -0.25);
         kwami.m_20334_(0.0, fallMovement, 0.0);
      }

      kwami.f_19864_ = true;
   }

   /**
    * Targets 0.02 above the ground top and teleports only on the first grounding or when drift
    * exceeds 0.05, so a resting kwami is not re-teleported every tick.
    */
   private static boolean placeFrozenOnGround(LivingEntity kwami) {
      GroundTarget ground = findGroundBelow(kwami);
      if (ground == null) {
         return false;
      } else {
         double targetY = ground.y() + 0.02;
         if (!kwami.getPersistentData().m_128471_("BeldeBexFrozenGrounded") || Math.abs(kwami.m_20186_() - targetY) > 0.05) {
            kwami.m_6021_(kwami.m_20185_(), targetY, kwami.m_20189_());
         }

         kwami.m_20242_(true);
         return true;
      }
   }

   /**
    * Scans straight down in the kwami's column from the block at feet + 0.25, at most 32 blocks
    * and never below the level's minimum. The first non-empty collision shape whose top is no
    * higher than feet + 0.35 wins. Example: feet at 70.1 with a full block at 70 (top 71) and a
    * slab at 69 (top 69.5): the block is skipped and the slab returned.
    */
   private static GroundTarget findGroundBelow(LivingEntity kwami) {
      Level level = kwami.m_9236_();
      int x = BlockPos.m_274446_(kwami.m_20182_()).m_123341_();
      int z = BlockPos.m_274446_(kwami.m_20182_()).m_123343_();
      int startY = Math.min(BlockPos.m_274561_(kwami.m_20185_(), kwami.m_20186_() + 0.25, kwami.m_20189_()).m_123342_(), level.m_151558_() - 1);
      int minY = Math.max(level.m_141937_(), startY - FROZEN_GROUND_SEARCH_BLOCKS);
      BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();

      for(int y = startY; y >= minY; --y) {
         cursor.m_122178_(x, y, z);
         BlockState state = level.m_8055_(cursor);
         VoxelShape shape = state.m_60812_(level, cursor);
         if (!shape.m_83281_()) {
            double topY = y + shape.m_83297_(Direction.Axis.Y);
            if (topY <= kwami.m_20186_() + 0.35) {
               return new GroundTarget(topY);
            }
         }
      }

      return null;
   }

   /**
    * Clears both freeze keys, sets m_21557_(false) for a Mob, stands the kwami up and zeroes its
    * movement.
    */
   private static void releaseFrozen(LivingEntity kwami) {
      kwami.getPersistentData().m_128379_("BeldeBexFrozen", false);
      kwami.getPersistentData().m_128473_("BeldeBexFrozenGrounded");
      if (kwami instanceof Mob) {
         Mob mob = (Mob)kwami;
         mob.m_21557_(false);
      }

      kwami.m_20124_(Pose.STANDING);
      kwami.m_146926_(0.0F);
      kwami.m_20256_(Vec3.f_82478_);
      setAnimation(kwami, "fly");
      kwami.f_19864_ = true;
   }

   /**
    * Opens the menu after the usual ownership checks. Without a bond entry it sends a temporary
    * entry at percent 0 that is not stored; with one it refreshes the known kwami, claims
    * ownership and syncs before opening the stored entry.
    */
   private static void openFriendSettingsMenu(ServerPlayer player, Entity target, ResourceLocation kwamiType) {
      LivingEntity kwami = target instanceof LivingEntity ? (LivingEntity)target : null;
      Optional<KwamiBondOwnership.Owner> blockingOwner = MiracleBoxKwamiEvents.findBlockingBondOwner(player, kwamiType, kwami);
      if (blockingOwner.isPresent()) {
         player.m_213846_(Component.m_237110_("message.kwami_plus.bond.stolen", target.m_5446_(), blockingOwner.get().ownerName()));
      } else {
         MiracleBoxKwamiEvents.restoreKnownBondSnapshot(player, kwamiType, kwami);
         player.getCapability(KwamiBondProvider.KWAMI_BOND).ifPresent((bond) -> {
            Optional<KwamiBond.Entry> existingEntry = bond.getBond(kwamiType);
            if (existingEntry.isEmpty()) {
               KwamiBondNetwork.openBehaviorMenu(player, new KwamiBond.Entry(kwamiType, target.m_20148_(), target.m_5446_().getString(), 0, true, false));
            } else {
               bond.updateKnownKwamiEntity(kwamiType, target.m_20148_(), target.m_5446_().getString());
               MiracleBoxKwamiEvents.claimBondOwnership(player, kwamiType, kwami);
               KwamiBond.Entry entry = bond.getBond(kwamiType).orElseThrow();
               KwamiBondNetwork.syncTo(player, bond);
               KwamiBondNetwork.openBehaviorMenu(player, entry);
            }
         });
      }
   }

   /**
    * An exact controller has a bond of 50 or more whose recorded entity is this kwami, and the
    * nearest such player wins at any distance. Failing that, a relink controller is sought within
    * 48 blocks and, if found, that player's bond is pointed at this kwami.
    */
   private static KwamiController findController(LivingEntity kwami) {
      if (kwami.m_9236_() instanceof ServerLevel serverLevel) {
         ResourceLocation kwamiType = ForgeRegistries.ENTITY_TYPES.getKey(kwami.m_6095_());
         if (kwamiType == null) {
            return null;
         } else {
            ResourceLocation normalizedKwamiType = KwamiBond.normalizeKwamiType(kwamiType);
            KwamiController exactController = findExactController(kwami, serverLevel, normalizedKwamiType);
            if (exactController != null) {
               return exactController;
            } else {
               KwamiController relinkedController = findRelinkController(kwami, serverLevel, normalizedKwamiType, kwamiType);
               if (relinkedController != null) {
                  relinkKnownKwamiEntity(relinkedController.player(), normalizedKwamiType, kwami);
               }

               return relinkedController;
            }
         }
      } else {
         return null;
      }
   }

   /**
    * Prefers the player named in the kwami's ownership tag, then the owner of any tracked drop of
    * this type, each only with a bond of 100 or more and in this level; otherwise returns the
    * regular controller.
    */
   private static KwamiController findDroppedMiraculousRetrievalController(LivingEntity kwami, KwamiController regularController) {
      if (kwami.m_9236_() instanceof ServerLevel serverLevel) {
         ResourceLocation kwamiType = ForgeRegistries.ENTITY_TYPES.getKey(kwami.m_6095_());
         if (kwamiType == null) {
            return regularController;
         } else {
            ResourceLocation normalizedKwamiType = KwamiBond.normalizeKwamiType(kwamiType);
            KwamiController taggedOwnerController = findTaggedOwnerRetrievalController(kwami, serverLevel, normalizedKwamiType);
            if (taggedOwnerController != null) {
               return taggedOwnerController;
            } else {
               KwamiController trackedOwnerController = findTrackedOwnerRetrievalController(serverLevel, normalizedKwamiType);
               return trackedOwnerController != null ? trackedOwnerController : regularController;
            }
         }
      } else {
         return regularController;
      }
   }

   private static KwamiController findTaggedOwnerRetrievalController(LivingEntity kwami, ServerLevel serverLevel, ResourceLocation normalizedKwamiType) {
      Optional<KwamiBondOwnership.Owner> taggedOwner = KwamiBondOwnership.read(kwami.getPersistentData(), normalizedKwamiType);
      if (taggedOwner.isEmpty()) {
         return null;
      } else {
         ServerPlayer owner = serverLevel.m_7654_().m_6846_().m_11259_(taggedOwner.get().ownerId());
         return owner != null && owner.m_284548_() == serverLevel ? retrievalControllerFor(owner, normalizedKwamiType) : null;
      }
   }

   /**
    * Returns the first qualifying owner in HashMap order.
    */
   private static KwamiController findTrackedOwnerRetrievalController(ServerLevel serverLevel, ResourceLocation normalizedKwamiType) {
      Iterator keyIterator = DROPPED_MIRACULOUS_TARGETS.keySet().iterator();

      while(keyIterator.hasNext()) {
         DroppedMiraculousKey key = (DroppedMiraculousKey)keyIterator.next();
         if (key.kwamiType().equals(normalizedKwamiType)) {
            DroppedMiraculousTarget target = DROPPED_MIRACULOUS_TARGETS.get(key);
            if (target != null && target.dimension().equals(serverLevel.m_46472_().m_135782_())) {
               ServerPlayer owner = serverLevel.m_7654_().m_6846_().m_11259_(key.ownerId());
               if (owner != null && owner.m_284548_() == serverLevel) {
                  KwamiController controller = retrievalControllerFor(owner, normalizedKwamiType);
                  if (controller != null) {
                     return controller;
                  }
               }
            }
         }
      }

      return null;
   }

   /**
    * Null unless the owner has a bond of 100 or more for this type.
    */
   private static KwamiController retrievalControllerFor(ServerPlayer owner, ResourceLocation normalizedKwamiType) {
      return owner.getCapability(KwamiBondProvider.KWAMI_BOND).resolve().flatMap((bond) -> {
         return bond.getBond(normalizedKwamiType);
      }).filter((entry) -> {
         return entry.percent() >= 100;
      }).map((entry) -> {
         return new KwamiController(owner, entry);
      }).orElse(null);
   }

   private static KwamiController findExactController(LivingEntity kwami, ServerLevel serverLevel, ResourceLocation normalizedKwamiType) {
      KwamiController closest = null;
      double closestDistance = Double.MAX_VALUE;
      Iterator playerIterator = serverLevel.m_6907_().iterator();

      while(true) {
         ServerPlayer player;
         Optional entry;
         do {
            if (!playerIterator.hasNext()) {
               return closest;
            }

            player = (ServerPlayer)playerIterator.next();
            entry = player.getCapability(KwamiBondProvider.KWAMI_BOND).resolve().flatMap((bond) -> {
               return bond.getBond(normalizedKwamiType);
            });
         } while(entry.isEmpty() || ((KwamiBond.Entry)entry.get()).percent() < 50 || ((KwamiBond.Entry)entry.get()).entityId() == null || !((KwamiBond.Entry)entry.get()).entityId().equals(kwami.m_20148_()));

         double distance = player.m_20280_(kwami);
         if (distance < closestDistance) {
            closest = new KwamiController(player, (KwamiBond.Entry)entry.get());
            closestDistance = distance;
         }
      }
   }

   /**
    * Candidates need a bond of 50 or more, no blocking owner, the kwami not belonging to another
    * player, and canRelinkToKwami; the nearest with an m_20280_ value below 2304 (48 × 48) wins.
    */
   private static KwamiController findRelinkController(LivingEntity kwami, ServerLevel serverLevel, ResourceLocation normalizedKwamiType, ResourceLocation currentKwamiType) {
      KwamiController closest = null;
      double closestDistance = 2304.0;
      Iterator playerIterator = serverLevel.m_6907_().iterator();

      while(true) {
         ServerPlayer player;
         Optional entry;
         do {
            do {
               do {
                  do {
                     if (!playerIterator.hasNext()) {
                        return closest;
                     }

                     player = (ServerPlayer)playerIterator.next();
                     entry = player.getCapability(KwamiBondProvider.KWAMI_BOND).resolve().flatMap((bond) -> {
                        return bond.getBond(normalizedKwamiType);
                     });
                  } while(entry.isEmpty());
               } while(((KwamiBond.Entry)entry.get()).percent() < 50);
            } while(MiracleBoxKwamiEvents.findBlockingBondOwner(player, normalizedKwamiType, kwami).isPresent());
         } while(MiracleBoxKwamiEvents.belongsToAnotherPlayer(kwami, player));

         if (canRelinkToKwami(kwami, serverLevel, (KwamiBond.Entry)entry.get(), currentKwamiType, normalizedKwamiType)) {
            double distance = player.m_20280_(kwami);
            if (distance < closestDistance) {
               closest = new KwamiController(player, (KwamiBond.Entry)entry.get());
               closestDistance = distance;
            }
         }
      }
   }

   /**
    * With no recorded entity, relinking is allowed only when the kwami's raw type differs from its
    * normalized type. A recorded entity equal to this kwami gives false, since findExactController
    * handles that case. Otherwise relinking is allowed only if the recorded entity is not found
    * alive in any server level.
    */
   private static boolean canRelinkToKwami(LivingEntity kwami, ServerLevel serverLevel, KwamiBond.Entry entry, ResourceLocation currentKwamiType, ResourceLocation normalizedKwamiType) {
      if (entry.entityId() == null) {
         return !currentKwamiType.equals(normalizedKwamiType);
      } else if (entry.entityId().equals(kwami.m_20148_())) {
         return false;
      } else {
         Iterator levelIterator = serverLevel.m_7654_().m_129785_().iterator();

         Entity knownEntity;
         do {
            if (!levelIterator.hasNext()) {
               return true;
            }

            ServerLevel level = (ServerLevel)levelIterator.next();
            knownEntity = level.m_8791_(entry.entityId());
         } while(knownEntity == null || !knownEntity.m_6084_());

         return false;
      }
   }

   /**
    * Points the bond at this kwami, claims ownership and syncs the player.
    */
   private static void relinkKnownKwamiEntity(ServerPlayer player, ResourceLocation normalizedKwamiType, LivingEntity kwami) {
      player.getCapability(KwamiBondProvider.KWAMI_BOND).ifPresent((bond) -> {
         bond.updateKnownKwamiEntity(normalizedKwamiType, kwami.m_20148_(), kwami.m_5446_().getString());
         MiracleBoxKwamiEvents.claimBondOwnership(player, normalizedKwamiType, kwami);
         KwamiBondNetwork.syncTo(player, bond);
      });
   }

   /**
    * Each kwami gets a stable seed from its UUID, and seedUnit derives fixed jitter from it, so
    * the orbit differs per kwami but not per tick. The angle advances with game time at a
    * lane-dependent speed: lane 0 turns 0.052 to 0.060 radians per tick, lane 10 only 0.036 to
    * 0.044. Height waves across its range, and the radius shrinks as the player moves.
    */
   private static void orbitPlayer(LivingEntity kwami, KwamiController controller) {
      ServerPlayer player = controller.player();
      long orbitSeed = kwami.m_20148_().getMostSignificantBits() ^ kwami.m_20148_().getLeastSignificantBits();
      int lane = orbitLane(controller.bond().kwamiType());
      double lanePhase = (double)lane / ORBIT_LANE_COUNT * Math.PI * 2.0;
      double phase = lanePhase + seedUnit(orbitSeed, 0) * 0.45;
      double time = kwami.m_9236_().m_46467_();
      double speed = Math.max(0.032, 0.052 - lane * 0.0016 + seedUnit(orbitSeed, 1) * 0.008);
      double angle = time * speed + phase;
      // Player speed is the horizontal difference between the current position and
      // f_19790_/f_19792_.
      double playerDx = player.m_20185_() - player.f_19790_;
      double playerDz = player.m_20189_() - player.f_19792_;
      double playerSpeed = Math.sqrt(playerDx * playerDx + playerDz * playerDz);
      double travelling = Mth.m_14008_(playerSpeed / PLAYER_SPRINT_SPEED, 0.0, 1.0);
      double restingRadius = ORBIT_INNER_RADIUS + lane * ORBIT_RING_SPACING + seedUnit(orbitSeed, 2) * 0.08;
      double travelRadius = ORBIT_TRAVEL_RADIUS + lane * ORBIT_TRAVEL_RING_SPACING;
      double baseRadius = Mth.m_14139_(travelling, restingRadius, travelRadius);
      double radiusPulse = ORBIT_RADIUS_WAVE * (0.55 + seedUnit(orbitSeed, 3) * 0.45);
      double radius = baseRadius + radiusPulse * Math.sin(time * (0.01 + seedUnit(orbitSeed, 4) * 0.01) + phase);
      double verticalFrequency = 0.65 + seedUnit(orbitSeed, 5) * 0.95;
      double verticalPhase = phase * (0.45 + seedUnit(orbitSeed, 6));
      double verticalWave = 0.5 + 0.5 * Math.sin(angle * verticalFrequency + verticalPhase);
      double verticalRange = player.m_20192_() + ORBIT_HIGH_HEIGHT_PADDING - ORBIT_LOW_HEIGHT;
      double height = ORBIT_LOW_HEIGHT + verticalRange * verticalWave;
      Vec3 targetPosition = new Vec3(player.m_20185_() + Math.cos(angle) * radius, player.m_20186_() + height, player.m_20189_() + Math.sin(angle) * radius);
      double followSpeed = Mth.m_14008_(playerSpeed * ORBIT_SPEED_MARGIN + 0.08, ORBIT_BASE_SPEED, ORBIT_MAX_SPEED);
      double maxMovementSpeed;
      // While the player travels, ambient behaviour is cancelled; when the player is mostly still,
      // KwamiAmbientBehavior may replace both the target and the speed cap.
      if (travelling > ORBIT_BUSY_TRAVEL) {
         KwamiAmbientBehavior.cancel(kwami);
         maxMovementSpeed = followSpeed;
      } else {
         KwamiAmbientBehavior.AmbientTarget ambientTarget = KwamiAmbientBehavior.target(kwami, player, controller.bond().kwamiType(), targetPosition, followSpeed);
         targetPosition = ambientTarget.position();
         maxMovementSpeed = ambientTarget.maxSpeed();
      }

      // The visibility reference keeps the target's x and z at 0.85 of player.m_20192_() above the
      // player's y.
      Vec3 visibleReference = new Vec3(targetPosition.m_7096_(), player.m_20186_() + player.m_20192_() * 0.85, targetPosition.m_7094_());
      KwamiNoClipSafety.keepVisible(kwami, visibleReference);
      Vec3 direction = targetPosition.m_82546_(kwami.m_20182_());
      double distance = direction.m_82553_();
      // More than 10 blocks from the target, the kwami is teleported onto it with zero movement.
      if (distance > 10.0) {
         kwami.m_6021_(targetPosition.m_7096_(), targetPosition.m_7098_(), targetPosition.m_7094_());
         kwami.m_20256_(Vec3.f_82478_);
         kwami.m_20242_(true);
      } else if (distance <= 0.03) {
         kwami.m_20256_(kwami.m_20184_().m_82490_(0.35));
         kwami.m_20242_(true);
      } else {
         // Speed is min(cap, 0.035 + 0.085 × distance), blended 72 percent old movement and 28
         // percent wanted, which gives more drift than retrieval flight.
         double movementSpeed = Math.min(maxMovementSpeed, 0.035 + distance * 0.085);
         Vec3 wantedMovement = direction.m_82541_().m_82490_(movementSpeed);
         Vec3 movement = kwami.m_20184_().m_82490_(0.72).m_82549_(wantedMovement.m_82490_(0.28));
         if (movement.m_82553_() > maxMovementSpeed) {
            movement = movement.m_82541_().m_82490_(maxMovementSpeed);
         }

         kwami.m_20256_(movement);
         kwami.m_20242_(true);
         kwami.m_146922_((float)(Math.atan2(movement.m_7094_(), movement.m_7096_()) * 180.0 / Math.PI) - 90.0F);
         kwami.m_5616_(kwami.m_146908_());
         kwami.f_19864_ = true;
      }
   }

   /**
    * Fixed lanes for listed types; any other type uses floorMod of its hash over 11.
    */
   private static int orbitLane(ResourceLocation kwamiType) {
      int lane;
      switch(kwamiType.m_135815_()) {
      case "croaak":
         lane = 9;
         break;
      case "duusu":
         lane = 3;
         break;
      case "luuna":
         lane = 7;
         break;
      case "mei_shi":
         lane = 8;
         break;
      case "nooroo":
         lane = 2;
         break;
      case "plagg":
         lane = 1;
         break;
      case "pollen":
         lane = 5;
         break;
      case "sass":
         lane = 10;
         break;
      case "tikki":
         lane = 0;
         break;
      case "trixx":
         lane = 4;
         break;
      case "wayzz":
         lane = 6;
         break;
      case "wexx":
         lane = 11;
         break;
      default:
         lane = Math.floorMod(kwamiType.hashCode(), ORBIT_LANE_COUNT);
      }

      return lane;
   }

   // Mixes the seed with the salt into a stable value in [0, 1).
   private static double seedUnit(long seed, int salt) {
      long mixed = seed + -7046029254386353131L * (salt + 1L);
      mixed = (mixed ^ mixed >>> 30) * -4658895280553007687L;
      mixed = (mixed ^ mixed >>> 27) * -7723592293110705685L;
      mixed ^= mixed >>> 31;
      // Keeps the low 24 bits and divides by 16777216, so the result is a multiple of 1/16777216
      // below 1.
      return (mixed & 16777215L) / 1.6777216E7;
   }

   private static void setAnimation(LivingEntity kwami, String animation) {
      KwamiAnimations.set(kwami, animation);
   }

   /**
    * Only server players are sent the bond.
    */
   private static void syncBond(Player player) {
      if (player instanceof ServerPlayer) {
         ServerPlayer serverPlayer = (ServerPlayer)player;
         serverPlayer.getCapability(KwamiBondProvider.KWAMI_BOND).ifPresent((bond) -> {
            KwamiBondNetwork.syncTo(serverPlayer, bond);
         });
      }
   }

   /**
    * Shrinks the given stack by one unless the player's m_150110_().f_35937_ flag is set.
    */
   private static void consumeOffering(ServerPlayer player, ItemStack offering) {
      if (!player.m_150110_().f_35937_) {
         offering.m_41774_(1);
      }

   }

   /**
    * Creates the type's kwagatama, stamps it for this player and kwami with the bond name and the
    * value from bond.issueKwagatama, and drops it at the player when the inventory cannot take it.
    */
   private static void giveKwagatama(ServerPlayer player, KwamiBond bond, ResourceLocation kwamiType, UUID kwamiId) {
      ItemStack reward = new ItemStack(getKwagatamaFor(kwamiType));
      KwagatamaLink.stamp(reward, player, kwamiType, kwamiId, bond.getBondName(kwamiType), bond.issueKwagatama(kwamiType));
      if (!player.m_150109_().m_36054_(reward)) {
         player.m_36176_(reward, false);
      }

   }

   /**
    * Scans every slot of the player's inventory container for a kwagatama of the same normalized
    * type that belongs to this player and is the current one for the bond.
    */
   private static boolean playerHasCurrentKwagatama(ServerPlayer player, KwamiBond bond, ResourceLocation kwamiType) {
      for(int slot = 0; slot < player.m_150109_().m_6643_(); ++slot) {
         ItemStack stack = player.m_150109_().m_8020_(slot);
         if (stack.m_41720_() instanceof KwagatamaItem) {
            KwagatamaItem kwagatama = (KwagatamaItem)stack.m_41720_();
            if (KwamiBond.normalizeKwamiType(kwagatama.kwamiType()).equals(kwamiType) && KwagatamaLink.belongsTo(stack, player, kwamiType) && KwagatamaLink.isCurrent(stack, bond, kwamiType)) {
               return true;
            }
         }
      }

      return false;
   }

   private static boolean playerHasItem(ServerPlayer player, Item item) {
      for(int slot = 0; slot < player.m_150109_().m_6643_(); ++slot) {
         if (player.m_150109_().m_8020_(slot).m_150930_(item)) {
            return true;
         }
      }

      return false;
   }

   /**
    * Unlisted types get the generic kwagatama.
    */
   private static Item getKwagatamaFor(ResourceLocation kwamiType) {
      Item item;
      switch(kwamiType.m_135815_()) {
      case "croaak":
         item = BeldeBex.CROAAK_KWAGATAMA.get();
         break;
      case "duusu":
         item = BeldeBex.DUUSU_KWAGATAMA.get();
         break;
      case "luuna":
         item = BeldeBex.LUUNA_KWAGATAMA.get();
         break;
      case "mei_shi":
         item = BeldeBex.MEI_SHI_KWAGATAMA.get();
         break;
      case "nooroo":
         item = BeldeBex.NOOROO_KWAGATAMA.get();
         break;
      case "plagg":
         item = BeldeBex.PLAGG_KWAGATAMA.get();
         break;
      case "pollen":
         item = BeldeBex.POLLEN_KWAGATAMA.get();
         break;
      case "sass":
         item = BeldeBex.SASS_KWAGATAMA.get();
         break;
      case "tikki":
         item = BeldeBex.TIKKI_KWAGATAMA.get();
         break;
      case "trixx":
         item = BeldeBex.TRIXX_KWAGATAMA.get();
         break;
      case "wayzz":
         item = BeldeBex.WAYZZ_KWAGATAMA.get();
         break;
      case "wexx":
         item = BeldeBex.WEXX_KWAGATAMA.get();
         break;
      default:
         item = BeldeBex.KWAGATAMA.get();
      }

      return item;
   }

   /**
    * Ids built here are compared with normalized kwami types in giveReplacementKwagatama, so a
    * treat matches only when normalization yields this namespace and path.
    */
   private static ResourceLocation kwamiType(String path) {
      return new ResourceLocation("nastyas_miracle_stones_mod", path);
   }

   /**
    * Pairs the treat stack that will be consumed with the kwami type it is for.
    */
   private static record ReplacementTreat(ItemStack stack, ResourceLocation kwamiType) {
   }

   /**
    * Dimension id, fed kwami position and expiry game time of a pending feed.
    */
   private static record PendingWayzzFeed(ResourceLocation dimension, Vec3 position, long expiresAt) {
   }

   private static record DroppedMiraculousKey(UUID ownerId, ResourceLocation kwamiType) {
   }

   /**
    * Tracked drop: item UUID, dimension id, last known block position, and the game time from
    * which a kwami may fetch it.
    */
   private static record DroppedMiraculousTarget(UUID itemId, ResourceLocation dimension, BlockPos position, long readyGameTime) {
   }

   /**
    * The player a kwami answers to and that player's bond entry for its type, as read at lookup
    * time.
    */
   private static record KwamiController(ServerPlayer player, KwamiBond.Entry bond) {
   }

   private static record GroundTarget(double y) {
   }
}
