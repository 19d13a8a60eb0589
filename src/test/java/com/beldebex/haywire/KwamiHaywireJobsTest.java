/*
 * Plays whole worlds from the console to check kwami haywire powers. It covers how a start request
 * reaches the server from a kwami's screens, which checks refuse it, and what each kwami's power
 * does while its timer runs. It also covers how a haywire ends: by time, by the owner leaving, by
 * command or by the server stopping. callOut and usePower give the scripted player a kwami and
 * press its power, and all, the, visuals and name read the resulting entities back from every
 * level of a server. A fresh world is built before each test.
 */
package com.beldebex.haywire;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.beldebex.Game;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import net.mcreator.nastyasmiraclestonesmod.init.NastyasMiracleStonesModModMobEffects;
import net.mcreator.nastyasmiraclestonesmod.network.NastyasMiracleStonesModModVariables;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.registries.ForgeRegistries;

class KwamiHaywireJobsTest {
    /**
     * Namespace prefix added to bare entity and item names, so helpers can take plagg in place of
     * the full id.
     */
    private static final String NASTIA = "nastyas_miracle_stones_mod:";

    @BeforeEach
    void newWorld() {
        Game.newWorld();
    }

    // The player calls the kwami out of its active miraculous and wears the miraculous; slot 2 stays empty.
    private static void callOut(String miraculous) {
        Game.play("/give @s " + NASTIA + miraculous, "select 1", "use", "wear", "select 2");
    }

    // Opens the kwami's GUI with an empty hand, presses its power button, then chooses the Kwami+ power.
    private static String usePower(String kwami, String button) {
        // Returns the console output of the whole sequence so callers can look for the start
        // packet and the broadcast; the kwami must already exist, or reading the id of a null
        // entity throws a NullPointerException.
        return Game.play("use entity " + the(kwami).m_19879_(), "tick", "click " + button, "click Kwami+ Power", "tick");
    }

    /**
     * Collects matching entities from every level of the given server, so a kwami in another
     * dimension is still found.
     */
    private static List<Entity> all(MinecraftServer server, String type) {
        List<Entity> found = new ArrayList<>();
        for (ServerLevel level : server.m_129785_()) {
            for (Entity entity : level.m_8583_()) {
                // A type with a colon is compared as given and a bare one gets the prefix:
                // minecraft:cow stays as it is, while plagg becomes
                // nastyas_miracle_stones_mod:plagg.
                if (ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_()).toString().equals(type.contains(":") ? type : NASTIA + type)) {
                    found.add(entity);
                }
            }
        }
        return found;
    }

    // Trixx's illusions and fake blocks (and Tikki's creations) carry this tag.
    private static List<Entity> visuals(MinecraftServer server) {
        List<Entity> found = new ArrayList<>();
        for (ServerLevel level : server.m_129785_()) {
            for (Entity entity : level.m_8583_()) {
                if (entity.m_19880_().contains("BeldeBexHaywireVisual")) {
                    found.add(entity);
                }
            }
        }
        return found;
    }

    private static LivingEntity the(String type) {
        List<Entity> found = all(Game.server(), type);
        // Gives the first match in level and entity order, or null when there is none, which the
        // assertNull checks use to show that a kwami is gone.
        return found.isEmpty() ? null : (LivingEntity) found.get(0);
    }

    private static boolean running(String player, String kwami) {
        // Asks the haywire events directly, so the check sees server state and not console output.
        return KwamiHaywireEvents.isActiveFor(Game.player(player), new ResourceLocation(NASTIA + kwami));
    }

    private static boolean has(String player, MobEffect effect) {
        return Game.player(player).m_21023_(effect);
    }

    private static boolean transformed() {
        // Falls back to false when the player has no variables capability.
        return Game.player("Dev").getCapability(NastyasMiracleStonesModModVariables.PLAYER_VARIABLES_CAPABILITY)
                .map(variables -> variables.is_player_transformed).orElse(false);
    }

    private static String name(Entity entity) {
        // Null when the accessor returns no component; the tests read that as the timer name
        // having been taken off.
        return entity.m_7770_() == null ? null : entity.m_7770_().getString();
    }

    // The power choice screen and the behaviour screen send the start; all players are told once.
    @Test
    void aPowerScreenStartsHaywireAndEveryPlayerIsTold() {
        // Alex joins first so the broadcast can be seen reaching a second player; as Dev hands the
        // script back to Dev.
        Game.play("join Alex", "as Dev");
        callOut("cat_miraculous_active");
        String out = usePower("plagg", "Cataclysm");
        assertTrue(out.contains("[packet to server] StartKwamiHaywirePacket[kwamiType=nastyas_miracle_stones_mod:plagg, mode=default]"), out);
        // The two broadcast lines must appear next to each other, Dev's first, then Alex's.
        assertTrue(out.contains("[to Dev] Dev's kwami Plagg unleashed Cataclysm!\n[to Alex] Dev's kwami Plagg unleashed Cataclysm!"), out);
        assertTrue(running("Dev", "plagg"));

        // Already running: the second start is ignored.
        assertFalse(usePower("plagg", "Cataclysm").contains("unleashed"));

        // The behaviour screen's power button: active only for the five haywire kwamis.
        Game.play("/summon nastyas_miracle_stones_mod:luuna 3 64 3", "/summon nastyas_miracle_stones_mod:astro_plagg 3 64 3");
        // Luuna's screen shows the button inactive, since she is not one of the haywire kwamis.
        out = Game.play("use entity " + the("luuna").m_19879_(), "tick", "screen");
        assertTrue(out.contains("[Button] Use Power @125,153 (inactive)"), out);
        // Astro Plagg's button is active and, through the settings screen, starts Plagg's haywire
        // in the default mode.
        out = Game.play("esc", "use entity " + the("astro_plagg").m_19879_(), "tick", "click Use Power", "tick");
        assertTrue(out.contains("[screen] Kwami+ Settings") && out.contains("StartKwamiHaywirePacket[kwamiType=nastyas_miracle_stones_mod:plagg, mode=default]"), out);
    }

    // Refused without the miraculous, for a spectator, for a transformed player and for a hungry kwami.
    @Test
    void theStartIsRefusedWhenItsChecksFail() {
        // Using the miraculous and then dropping it leaves a kwami that has been called out but no
        // miraculous: the first refused case.
        Game.play("/give @s " + NASTIA + "cat_miraculous_active", "select 1", "use", "drop", "select 2");
        assertFalse(usePower("plagg", "Cataclysm").contains("unleashed"));
        assertFalse(running("Dev", "plagg"));

        // Picks the dropped miraculous back up from the first item entity and wears it again, so
        // that spectator mode is the only failing check.
        Game.play("tick 40", "pickup " + all(Game.server(), "minecraft:item").get(0).m_19879_(), "select 1", "wear", "select 2", "/gamemode spectator");
        assertFalse(usePower("plagg", "Cataclysm").contains("unleashed"));
        Game.play("/gamemode survival");

        // Transformed with Plagg, the player tries Trixx's power.
        callOut("active_fox_miraculous");
        // Twenty ticks pass before the transformation key, and two ticks after it let the change
        // show in transformed().
        Game.play("tick 20", "key key.nastyas_miracle_stones_mod.transformation", "tick", "tick");
        assertTrue(transformed());
        assertFalse(usePower("trixx", "Mirage").contains("unleashed"));
        assertFalse(running("Dev", "trixx"));
        // The second key press detransforms, so the hungry case below is not also refused for
        // transforming.
        Game.play("key key.nastyas_miracle_stones_mod.transformation", "tick", "tick");

        // The kwami turns hungry while its GUI is open; its power is then refused with a message.
        usePower("plagg", "Cataclysm");
        // The stop command ends the haywire started just above while the screen is open, which
        // leaves a plagg_sad in its place, so the button press that follows meets a hungry kwami.
        String out = Game.play("use entity " + the("plagg").m_19879_(), "tick", "/kwamihaywire stop",
                "click Cataclysm", "click Kwami+ Power", "tick");
        assertNotNull(the("plagg_sad"));
        assertTrue(out.contains("[to Dev] Plagg is too hungry to use its power. Feed it first."), out);
        assertFalse(running("Dev", "plagg"));
    }

    // The nearest kwami of the type shows the timer; a transformed owner is detransformed at most every 40 ticks.
    @Test
    void whileItRunsTheKwamiShowsTheTimerAndTransformingIsUndone() {
        callOut("cat_miraculous_active");
        // A second kwami of Plagg's type, summoned farther away at x 20, checks that only the
        // nearest one takes the timer name.
        Game.play("/summon nastyas_miracle_stones_mod:astro_plagg 20 64 0");
        usePower("plagg", "Cataclysm");
        assertEquals("Plagg Haywire 3:00", name(the("plagg")));
        // 200 ticks take 10 seconds off the timer, from 3:00 to 2:50, which is 20 ticks per
        // second.
        Game.play("tick 200");
        assertEquals("Plagg Haywire 2:50", name(the("plagg")));
        assertNull(name(the("astro_plagg")));

        String out = Game.play("key key.nastyas_miracle_stones_mod.transformation", "tick", "tick");
        assertTrue(out.contains("[to Dev] Plagg is still using its power. You cannot transform until it ends."), out);
        assertFalse(transformed());
        // The called-out Plagg gets the timer again.
        Game.play("tick");
        assertEquals("Plagg Haywire 2:50", name(the("plagg")));

        // Transforming again at once lasts until 40 ticks after the last detransformation.
        Game.play("key key.nastyas_miracle_stones_mod.transformation", "tick", "tick");
        assertTrue(transformed());
        out = Game.play("tick 40");
        assertFalse(transformed());
        assertTrue(out.contains("You cannot transform until it ends."), out);
    }

    // A realm keeps everything out (here Pollen's venom), and the ground around a Miracle Box is left alone.
    @Test
    void realmsAndMiracleBoxesAreSpared() {
        Game.play("join Alex", "as Dev");
        callOut("active_bee_miraculous");
        usePower("pollen", "Venom");
        // Both players are in the realm before the 200 ticks run, so Alex stays inside it for the
        // whole time Pollen's venom is at work.
        Game.play("dimension kwami_plus:kwami_realm", "as Alex", "dimension kwami_plus:kwami_realm", "as Dev", "tick 200");
        assertFalse(has("Alex", NastyasMiracleStonesModModMobEffects.VENOM_EFFECT.get()));
        // Back in the overworld, 100 ticks are enough for the venom, which is still running, to
        // reach Alex, so it was the realm that kept it off before.
        Game.play("dimension minecraft:overworld", "as Alex", "dimension minecraft:overworld", "as Dev", "tick 100");
        assertTrue(has("Alex", NastyasMiracleStonesModModMobEffects.VENOM_EFFECT.get()));

        Game.newWorld();
        callOut("cat_miraculous_active");
        // The box sits at x 0, z -3, one block above the layer scanned below.
        Game.play("/setblock 0 64 -3 nastyas_miracle_stones_mod:miracle_box_classic");
        usePower("plagg", "Cataclysm");
        // 1200 ticks, one minute at 20 ticks per second, give the power time to act.
        Game.play("tick 1200");
        ServerLevel level = Game.server().m_129783_();
        assertTrue(level.m_8055_(new BlockPos(0, 64, -3)).m_60734_() == ForgeRegistries.BLOCKS.getValue(new ResourceLocation(NASTIA + "miracle_box_classic")));
        int changedNearBox = 0;
        int changed = 0;
        // Scans the 97 by 97 columns around the origin on the layer at y 63.
        for (int x = -48; x <= 48; x++) {
            for (int z = -48; z <= 48; z++) {
                if (level.m_8055_(new BlockPos(x, 63, z)).m_60795_()) {
                    changed++;
                    // A changed block counts as near the box when its squared distance from the
                    // box's column is at most 36, a radius of 6: x 3, z 0 gives 9 + 9 = 18 and
                    // counts, while x 5, z 1 gives 25 + 16 = 41 and does not.
                    changedNearBox += x * x + (z + 3) * (z + 3) <= 36 ? 1 : 0;
                }
            }
        }
        assertTrue(changed > 0);
        // Some blocks changed, but none within 6 blocks of the box.
        assertEquals(0, changedNearBox);
    }

    // Plagg carves cataclysm patches and chases a creature to cataclysm it, which costs him 200 ticks.
    @Test
    void plaggCarvesPatchesAndChasesACreature() {
        callOut("cat_miraculous_active");
        Game.play("/summon minecraft:cow 6 64 6");
        usePower("plagg", "Cataclysm");
        boolean cataclysmed = false;
        // Polls for up to 35 rounds of 100 ticks, 3500 in all, and stops at the first round in
        // which the cow is cataclysmed.
        for (int i = 0; i < 35 && !cataclysmed; i++) {
            Game.play("tick 100");
            cataclysmed = the("minecraft:cow").m_21023_(NastyasMiracleStonesModModMobEffects.CATACLYSMED.get());
        }
        assertTrue(cataclysmed);
        // The cow has lost health as well as gaining the effect.
        assertTrue(the("minecraft:cow").health() < 20.0F);
        // Plagg ends close to the cow's summon point, which shows that he went after it.
        assertTrue(the("plagg").m_20275_(6, 64, 6) < 9.0D);
        ServerLevel level = Game.server().m_129783_();
        int cataclysmedBlocks = 0;
        // Counts the blocks whose registry name starts with cataclysmed_ over x and z from -48 to
        // 48 and y from 55 to 63.
        for (BlockPos pos : BlockPos.m_121940_(new BlockPos(-48, 55, -48), new BlockPos(48, 63, 48))) {
            cataclysmedBlocks += ForgeRegistries.BLOCKS.getKey(level.m_8055_(pos).m_60734_()).m_135815_().startsWith("cataclysmed_") ? 1 : 0;
        }
        assertTrue(cataclysmedBlocks > 0);
    }

    // Trixx's illusions and fake blocks vanish when touched or hit; what they do never hurts.
    @Test
    void trixxIllusionsVanishWhenTouchedOrHitAndNeverHurt() {
        Game.play("join Alex", "as Dev");
        callOut("active_fox_miraculous");
        usePower("trixx", "Mirage");
        List<Entity> illusions = new ArrayList<>();
        Entity fakeBlock = null;
        // Polls up to 40 rounds of 50 ticks until at least two living illusions and one fake block
        // exist at once; the list is cleared each round so it holds only the current ones.
        for (int i = 0; i < 40 && (illusions.size() < 2 || fakeBlock == null); i++) {
            Game.play("tick 50");
            illusions.clear();
            for (Entity entity : visuals(Game.server())) {
                if (entity instanceof LivingEntity) {
                    illusions.add(entity);
                } else {
                    // Any tagged entity that is not living is taken as a fake block, and the last
                    // one seen is kept.
                    fakeBlock = entity;
                }
            }
        }
        assertTrue(illusions.size() >= 2, illusions::toString);
        assertNotNull(fakeBlock);

        LivingEntity hurting = (LivingEntity) illusions.get(0);
        // Damage dealt in the illusion's name is refused, so the call returns false and Alex keeps
        // 20 health.
        assertFalse(Game.player("Alex").m_6469_(Game.server().m_129783_().m_269111_().m_269333_(hurting), 4.0F));
        assertEquals(20.0F, Game.player("Alex").health());

        String out = Game.play("attack " + hurting.m_19879_());
        // Hitting the illusion removes it while its health stays at 20, so it vanished instead of
        // taking damage.
        assertTrue(hurting.m_213877_() && hurting.health() == 20.0F, out);
        Entity touched = illusions.get(1);
        // Teleporting onto the illusion and letting one tick pass is the touch that removes it.
        Game.play(String.format("/tp @s %.2f %.2f %.2f", touched.m_20185_(), touched.m_20186_(), touched.m_20189_()), "tick");
        assertTrue(touched.m_213877_());
        Game.play(String.format("/tp @s %.2f %.2f %.2f", fakeBlock.m_20185_(), fakeBlock.m_20186_(), fakeBlock.m_20189_()), "tick");
        assertTrue(fakeBlock.m_213877_());
    }

    // Pollen's venom freezes creatures and players around, but never the owner, a bee holder or a kwami.
    @Test
    void pollenVenomSparesTheOwnerBeeHoldersAndKwamis() {
        // Dev is the owner, Bea wears her own bee miraculous at 30, 30, and three cows stand at
        // different places.
        callOut("active_bee_miraculous");
        LivingEntity pollen = the("pollen");
        Game.play("join Alex", "join Bea", "as Bea", "/tp @s 30 64 30", "/give @s " + NASTIA + "active_bee_miraculous", "select 1", "use",
                "wear", "as Dev", "/summon minecraft:cow 12 64 0", "/summon minecraft:cow -12 64 4", "/summon minecraft:cow 30 64 -20");
        // Pollen was looked up before the others joined, so this is the kwami Dev called out.
        Game.play("use entity " + pollen.m_19879_(), "tick", "click Venom", "click Kwami+ Power", "tick");
        MobEffect venom = NastyasMiracleStonesModModMobEffects.VENOM_EFFECT.get();
        Set<String> venomed = new TreeSet<>();
        // Checks every 5 ticks for 500 ticks and keeps every name that ever had the venom, so a
        // creature that was venomed only briefly is still recorded.
        for (int i = 0; i < 100; i++) {
            Game.play("tick 5");
            for (Entity entity : Game.server().m_129783_().m_8583_()) {
                if (entity instanceof LivingEntity living && living.m_21023_(venom)) {
                    venomed.add(living.m_5446_().getString());
                }
            }
        }
        // The TreeSet keeps a single Cow for all three cows, so the set must hold exactly Alex and
        // Cow: Dev, Bea and Pollen are never venomed.
        assertEquals(Set.of("Alex", "Cow"), venomed);
    }

    // Wayzz's GUI starts protection at once; his pulses put shelters on the creatures around.
    @Test
    void wayzzProtectsCreaturesWithShelters() {
        callOut("active_turtle_miraculous");
        Game.play("/summon minecraft:cow 12 64 0", "/summon minecraft:pig -10 64 4");
        // Wayzz's button starts protection directly, with no power-choice step, and the screen
        // closes right after the packet.
        String out = Game.play("use entity " + the("wayzz").m_19879_(), "tick", "click Shellter", "tick");
        assertTrue(out.contains("StartKwamiHaywirePacket[kwamiType=nastyas_miracle_stones_mod:wayzz, mode=protection]\n[screen] closed"), out);
        assertTrue(out.contains("unleashed Shell-ter!"), out);
        MobEffect shelter = NastyasMiracleStonesModModMobEffects.SHELLTER_SPHERE.get();
        boolean sheltered = false;
        // Polls up to 60 rounds of 5 ticks until either creature has the shelter effect.
        for (int i = 0; i < 60 && !sheltered; i++) {
            Game.play("tick 5");
            sheltered = the("minecraft:cow").m_21023_(shelter) || the("minecraft:pig").m_21023_(shelter);
        }
        assertTrue(sheltered);
    }

    // Duusu's emotions never hurt her owner (others they do) and leave a feather each when they end.
    @Test
    void duusuEmotionsSpareTheOwnerAndLeaveFeathers() {
        Game.play("join Alex", "as Dev");
        callOut("active_peacock_miraculous");
        usePower("duusu", "Amok");
        Game.play("tick 200");
        List<Entity> emotions = new ArrayList<>();
        // Each of the five emotion tiers is its own entity type, gathered into one list.
        for (String tier : new String[] {"rage", "anger", "sadness", "happiness", "euphoria"}) {
            emotions.addAll(all(Game.server(), tier));
        }
        assertFalse(emotions.isEmpty());
        LivingEntity emotion = (LivingEntity) emotions.get(0);
        // The same damage source is refused on Dev, the owner, but hurts Alex.
        assertFalse(Game.player("Dev").m_6469_(Game.server().m_129783_().m_269111_().m_269333_(emotion), 4.0F));
        assertTrue(Game.player("Alex").m_6469_(Game.server().m_129783_().m_269111_().m_269333_(emotion), 4.0F));

        String out = Game.play("/kwamihaywire stop");
        // The count is the haywire itself plus one per emotion: with 3 emotions the message reads
        // Stopped 4 haywire effects.
        assertTrue(out.contains("Stopped " + (1 + emotions.size()) + " haywire effects."), out);
        emotions.forEach(entity -> assertTrue(entity.m_213877_()));
        // The item entities match the emotions in number, one feather for each.
        assertEquals(emotions.size(), all(Game.server(), "minecraft:item").size());
    }

    // Trixx's normal power runs the native haywire: only the timer and the lock; at its end Trixx is hungry.
    @Test
    void nativeModeKeepsOnlyTheTimerAndTheLockAndEndsHungry() {
        callOut("active_fox_miraculous");
        // Normal Power passes through the other mod's own button handler, and the start is then
        // sent in native mode.
        String out = Game.play("use entity " + the("trixx").m_19879_(), "tick", "click Mirage", "click Normal Power", "tick", "esc");
        assertTrue(out.contains("[nastia power] Dev pressed imagebutton_fox_button1 (trixx)"), out);
        assertTrue(out.contains("StartKwamiHaywirePacket[kwamiType=nastyas_miracle_stones_mod:trixx, mode=native]"), out);
        // Even 300 ticks in, the lock still refuses transforming.
        out = Game.play("tick 300", "key key.nastyas_miracle_stones_mod.transformation", "tick", "tick", "tick");
        assertTrue(out.contains("Trixx is still using its power."), out);
        // Native mode makes no illusions or fake blocks, only the timer and the lock.
        assertEquals(List.of(), visuals(Game.server()));
        // About 15 seconds of ticks have passed since the start, leaving 2:45.
        assertEquals("Trixx Haywire 2:45", name(the("trixx")));

        // 3300 more ticks take the total past 3600, the full 3:00, so the haywire has ended and
        // Trixx has been replaced by a hungry sad_trixx with no timer name.
        Game.play("tick 3300");
        assertFalse(running("Dev", "trixx"));
        assertNull(the("trixx"));
        assertNotNull(the("sad_trixx"));
        assertNull(name(the("sad_trixx")));
    }

    // The owner leaving ends it without making the kwami hungry; the kwami's name is given back.
    @Test
    void theOwnerLeavingEndsIt() {
        callOut("cat_miraculous_active");
        usePower("plagg", "Cataclysm");
        // The tick between leave and join lets the server see that the owner is gone and end the
        // haywire.
        Game.play("leave Dev", "tick", "join Dev", "tick");
        assertFalse(running("Dev", "plagg"));
        assertNull(name(the("plagg")));
        assertNull(the("plagg_sad"));
    }

    // Both stop commands (permission 2), the none-running answer, and the stop when the server stops.
    @Test
    void theStopCommandsAndTheServerStopEndEveryHaywire() {
        // With nothing running, the command answers that no haywire is running.
        assertTrue(Game.play("/kwami haywire stop").contains("[to Dev] No haywire effects are running."));
        callOut("cat_miraculous_active");
        usePower("plagg", "Cataclysm");
        ServerPlayer dev = Game.player("Dev");
        // Runs the stop command as Dev but at permission level 1, below the 2 it needs, so the
        // haywire keeps running.
        Game.server().getCommands().runCommand(new CommandSourceStack(dev, dev.m_284548_(), dev.m_20182_(), Game.server(), 1, "Dev"), "/kwamihaywire stop");
        assertTrue(running("Dev", "plagg"));
        String out = Game.play("/kwami haywire stop");
        assertTrue(out.contains("[to Dev] Stopped 1 haywire effects."), out);
        assertFalse(running("Dev", "plagg"));
        // Stopping by command leaves Plagg hungry, unlike the owner leaving.
        assertNotNull(the("plagg_sad"));

        Game.newWorld();
        callOut("active_fox_miraculous");
        usePower("trixx", "Mirage");
        Game.play("tick 300");
        // Keeps a handle on the old server so it can be inspected after newWorld replaces it.
        MinecraftServer stopped = Game.server();
        assertNotEquals(0, visuals(stopped).size());
        Game.newWorld();
        // Starting a new world stops the old server, which removes Trixx's visuals and leaves one
        // hungry sad_trixx.
        assertEquals(0, visuals(stopped).size());
        assertEquals(1, all(stopped, "sad_trixx").size());
    }
}
