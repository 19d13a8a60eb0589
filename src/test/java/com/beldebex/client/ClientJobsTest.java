/*
 * Tests the client side by pressing keys, clicking buttons and ticking through Game.play, then
 * reading the packets, chat lines and screen dumps it logs. They cover the freeze, recover and
 * transformation keys, the bond panel and Kwami+ button added to the base kwami screen, the dialog
 * in front of power buttons, releasing and anchoring perched kwamis, and steering an ancient
 * kwami. The static client stores ClientKwamiPerchData, ClientKwamiHeldItemData,
 * ClientKwamiBondData and ClientAncientKwamiControl are read and seeded directly, and their
 * pruning and their clearing on logout and login are checked. One test checks what client setup
 * registers: renderers, screens, a model property and item renderers.
 */
package com.beldebex.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.beldebex.BeldeBex;
import com.beldebex.Game;
import com.beldebex.ancient.AncientKwamiControlEvents;
import com.beldebex.bond.KwamiBondNetwork;
import com.beldebex.bond.KwamiBondOwnership;
import com.beldebex.kwami.CarriedKwamiItem;

import java.util.UUID;
import java.util.concurrent.ConcurrentMap;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import net.mcreator.nastyasmiraclestonesmod.TrailManager;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.renderer.item.ItemProperties;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;
import net.minecraftforge.registries.ForgeRegistries;

class ClientJobsTest {
    /**
     * The kwami type that bond percentages are read under and that is written into stamped
     * miraculouses.
     */
    private static final ResourceLocation TIKKI = new ResourceLocation("nastyas_miracle_stones_mod", "tikki");

    @BeforeEach
    void newWorld() {
        Game.newWorld();
    }

    /**
     * Every kwami is summoned at y 64; the id comes from the summon output.
     */
    private static int summon(String kwami, int x, int z) {
        return Game.summoned(Game.play("/summon nastyas_miracle_stones_mod:" + kwami + " " + x + " 64 " + z), null);
    }

    /**
     * Looks the id up in Dev's level through m_6815_ and casts it to LivingEntity, so it only
     * suits ids of living entities.
     */
    private static LivingEntity entity(int id) {
        return (LivingEntity) dev().m_284548_().m_6815_(id);
    }

    private static ServerPlayer dev() {
        return Game.player("Dev");
    }

    // A kwami owned by Dev without a bond, whose base screen opens on an empty-hand use.
    private static int ownedKwami(String kwami, int x) {
        // z is fixed at 2, so callers only pick x to keep two owned kwamis apart.
        int id = summon(kwami, x, 2);
        ((TamableAnimal) entity(id)).m_21828_(dev());
        return id;
    }

    /**
     * Writes the owner UUID, the shown name "Alex" and the Tikki type into the stack's tag; a
     * random UUID makes the miraculous belong to someone who is not Dev.
     */
    private static ItemStack stampedLadybugMiraculous(UUID owner) {
        ItemStack stack = new ItemStack(ForgeRegistries.ITEMS.getValue(new ResourceLocation("nastyas_miracle_stones_mod", "ladybug_miraculous_red")));
        KwamiBondOwnership.write(stack.m_41784_(), owner, "Alex", TIKKI);
        return stack;
    }

    // Freeze and recover keys act on the client tick; the base mod's transformation key adds the hunger check.
    @Test
    void theKwamiKeysFreezeRecoverAndCheckHunger() {
        // With no kwami near, the freeze key still sends its packet, and the server answers with
        // the no-kwami message.
        String none = Game.play("key key.kwami_plus.freeze_kwami", "tick");
        assertTrue(none.contains("[packet to server] ToggleKwamiFreezePacket[]\n[to Dev] There is no kwami nearby whose Miraculous you have."), none);

        // A hungry (sad) Tikki is out next to Dev, who wears its miraculous; a second Tikki is further away.
        Game.play("/give @s nastyas_miracle_stones_mod:ladybug_miraculous_red", "select 1", "wear");
        int sad = summon("tikki_sad", 2, 2);
        int far = summon("tikki", 12, 12);
        String out = Game.play("tick 5", "key key.kwami_plus.freeze_kwami", "tick",
                "key key.nastyas_miracle_stones_mod.transformation", "tick 15", "key key.kwami_plus.recover_missing_kwami", "tick");
        assertTrue(out.contains("[packet to server] ToggleKwamiFreezePacket[]\n[to Dev] Tikki Sad is frozen in place."), out);
        assertTrue(entity(sad).getPersistentData().m_128471_("BeldeBexFrozen"));
        assertFalse(entity(far).getPersistentData().m_128471_("BeldeBexFrozen"));
        assertTrue(out.contains("[packet to server] CheckHungryTransformPacket[]"), out);
        assertTrue(out.contains("I'm hungry."), out);
        assertTrue(out.contains("[packet to server] RecoverMissingKwamiPacket[]"), out);

        // Two presses before one tick toggle twice.
        out = Game.play("key key.kwami_plus.freeze_kwami", "key key.kwami_plus.freeze_kwami", "tick");
        // Tikki Sad is frozen at this point, so the first toggle frees it and the second freezes
        // it again, which leaves it frozen.
        assertTrue(out.contains("[to Dev] Tikki Sad can move again.\n[to Dev] Tikki Sad is frozen in place."), out);
    }

    @Test
    void theTransformationKeyIsNotCheckedWhileAScreenIsOpen() {
        // Slot 0 holds the guide, so the use opens the guide screen; the first transformation
        // press happens while it is open and the second after esc.
        String out = Game.play("select 0", "use", "tick", "key key.nastyas_miracle_stones_mod.transformation", "esc",
                "key key.nastyas_miracle_stones_mod.transformation");
        assertTrue(out.contains("[screen] Kwami+ Guide"), out);
        // split with limit -1 keeps a trailing empty part, so parts minus one counts the packet
        // names, and exactly one press was checked.
        assertEquals(1, out.split("CheckHungryTransformPacket", -1).length - 1, out);
        assertTrue(out.endsWith("> key key.nastyas_miracle_stones_mod.transformation\n[packet to server] CheckHungryTransformPacket[]\n"), out);
    }

    // The owner's empty-hand use opens the base screen, which gets the bond panel and the Kwami+ button.
    @Test
    void theBaseKwamiScreenShowsTheBondPanelAndOpensTheBehaviorScreen() {
        int tikki = summon("tikki", 2, 2);
        String stranger = Game.play("select 5", "use entity " + tikki, "tick");
        // Without a bond or ownership, an empty-hand use on the kwami does nothing and opens no
        // screen.
        assertTrue(stranger.contains("use: nothing happened"), stranger);
        assertNull(Minecraft.m_91087_().f_91080_);

        // Feeding an essence from slot 1 starts a bond; the empty-hand use from slot 5 then opens
        // the base screen, after which the dump is printed and the Kwami+ button is clicked.
        String out = Game.play("/give @s kwami_plus:kwami_essence", "select 1", "use entity " + tikki, "tick", "select 5",
                "use entity " + tikki, "tick", "screen", "click Kwami+");
        assertTrue(out.contains("[packet to Dev] KwamiScreenMessage[screen=TikkyGUIScreen, entityId=" + tikki + "]"), out);
        // The percentage is matched as any digits, so the test does not depend on how much bond
        // one essence gives.
        assertTrue(Pattern.compile("screen \"Tikki\" \\(TikkyGUIScreen, 427x240\\)\n  \\[Button] Kwami\\+ @6,216\n  text @11,10: Bond (\\d+)%\n  text @11,19: Stranger\n")
                .matcher(out).find(), out);
        assertTrue(out.contains("[screen] Kwami+ Settings"), out);
        assertInstanceOf(KwamiBehaviorScreen.class, Minecraft.m_91087_().f_91080_);
    }

    @Test
    void aMiraculousBondedToAnotherShowsStolenOnlyWithoutABond() {
        int tikki = ownedKwami("tikki", 2);
        // The stamped miraculous is added to Dev's inventory through m_36054_ and is worn from
        // slot 1 next.
        dev().m_150109_().m_36054_(stampedLadybugMiraculous(UUID.randomUUID()));
        String worn = Game.play("select 1", "wear", "select 5", "use entity " + tikki, "tick", "screen");
        assertTrue(worn.contains("text @11,10: Stolen\n  text @11,19: Cannot Bond"), worn);

        // Taken off and only held, the foreign miraculous still shows Stolen; the test checks that
        // line only.
        String held = Game.play("esc", "unwear ladybug_miraculous", "use entity " + tikki, "tick", "screen");
        assertTrue(held.contains("text @11,10: Stolen"), held);

        // Restamping the held stack to Dev changes the open screen on the next tick without
        // reopening it: Bond 0% and Stranger replace Stolen.
        KwamiBondOwnership.write(dev().m_150109_().m_8020_(1).m_41784_(), dev().m_20148_(), "Dev", TIKKI);
        String own = Game.play("tick", "screen");
        assertTrue(own.contains("text @11,10: Bond 0%\n  text @11,19: Stranger"), own);
    }

    @Test
    void otherScreensGetNoOverlay() {
        // The guide screen opened from slot 0 gets neither the Kwami+ button nor the bond text.
        String out = Game.play("select 0", "use", "tick", "screen");
        assertTrue(out.contains("(KwamiGuideScreen"), out);
        assertFalse(out.contains("Kwami+ @") || out.contains("Bond 0%"), out);
    }

    // A click on a power button asks first: the Kwami+ power, the normal power where offered, or back.
    @Test
    void thePowerButtonAsksForTheKwamiPlusOrTheNormalPower() {
        int trixx = ownedKwami("trixx", 2);
        String out = Game.play("select 5", "use entity " + trixx, "tick", "click Mirage", "screen", "click Back",
                "click Mirage", "click Normal Power", "tick", "click Mirage", "click Kwami+ Power");
        // The normal power is offered, so the dialog has three buttons and Back sits at y 150.
        assertTrue(out.contains("[Button] Kwami+ Power @125,92\n  [Button] Normal Power @125,118\n  [Button] Back @163,150"), out);
        assertTrue(out.contains("> click Back\n[screen] Trixx\n"), out);
        // Normal Power sends the base mod's own button message followed by a haywire start in
        // native mode.
        assertTrue(out.contains("[packet to server] PowerButtonMessage[kwami=trixx, button=imagebutton_fox_button1]\n"
                + "[packet to server] StartKwamiHaywirePacket[kwamiType=nastyas_miracle_stones_mod:trixx, mode=native]"), out);
        assertTrue(out.contains("[nastia power] Dev pressed imagebutton_fox_button1 (trixx)"), out);
        // Kwami+ Power sends the default mode and closes the screen without a button message.
        assertTrue(out.contains("> click Kwami+ Power\n[packet to server] StartKwamiHaywirePacket[kwamiType=nastyas_miracle_stones_mod:trixx, mode=default]\n[screen] closed"), out);
    }

    @Test
    void plaggHasNoNormalPowerAndWayzzProtectsAtOnce() {
        int plagg = ownedKwami("plagg", 2);
        int wayzz = ownedKwami("wayzz", 3);
        String out = Game.play("select 5", "use entity " + plagg, "tick", "click Cataclysm", "screen", "esc", "click Kwami+");
        // Plagg has no normal power, so the dialog has two buttons and Back moves up to y 124.
        assertTrue(out.contains("[Button] Kwami+ Power @125,92\n  [Button] Back @163,124\n"), out);
        assertTrue(out.contains("> click Kwami+\n[screen] Kwami+ Settings"), out);

        out = Game.play("esc", "use entity " + wayzz, "tick", "click Shellter");
        // Wayzz's Shellter skips the dialog and starts protection mode at once, which is why no
        // button message appears.
        assertTrue(out.contains("> click Shellter\n[packet to server] StartKwamiHaywirePacket[kwamiType=nastyas_miracle_stones_mod:wayzz, mode=protection]\n[screen] closed"), out);
        assertFalse(out.contains("PowerButtonMessage"), out);
    }

    // Sneak-use on air with an empty hand releases a perched kwami.
    @Test
    void sneakUseOnAirReleasesAPerchedKwami() {
        int tikki = summon("tikki", 2, 2);
        int plagg = summon("plagg", 3, 3);
        // Their miraculouses in the inventory let Dev carry both.
        Game.play("/give @s nastyas_miracle_stones_mod:ladybug_miraculous_red", "/give @s nastyas_miracle_stones_mod:black_ring",
                "/give @s minecraft:apple");
        String nothing = Game.play("select 5", "sneak on", "use");
        // With nothing perched, a sneaking empty-hand use on air does nothing.
        assertTrue(nothing.endsWith("use: nothing happened\n"), nothing);

        // After both kwamis are perched by attacks, a use without sneaking and a sneaking use with
        // the apple in slot 3 send nothing; only the sneaking use from the empty slot 5 sends the
        // release.
        String out = Game.play("attack " + tikki, "attack " + plagg, "tick", "sneak off", "use", "sneak on", "select 3", "use", "select 5", "use", "tick");
        assertEquals(1, out.split("ReleasePerchedKwamiPacket", -1).length - 1, out);
        assertTrue(out.contains("> use\n[packet to server] ReleasePerchedKwamiPacket[]\nuse: taken by the client\n> tick\n"), out);
        assertTrue(out.contains("hopped off."), out);
        // One release lets one of the two perched kwamis go, so one is still in the client store.
        assertEquals(1, ClientKwamiPerchData.snapshot().size(), out);

        // Using the kwami itself is left to the normal interaction.
        int perched = ClientKwamiPerchData.snapshot().keySet().iterator().next();
        out = Game.play("use entity " + perched, "tick");
        assertFalse(out.contains("ReleasePerchedKwamiPacket"), out);
        assertTrue(ClientKwamiPerchData.snapshot().isEmpty(), out);
    }

    @Test
    void theClientAnchorsItsPerchedKwamisAndForgetsGoneOnes() {
        int tikki = summon("tikki", 5, 5);
        // Seeds the store with a real Tikki and with id 999_999, for which no entity exists.
        ClientKwamiPerchData.update(tikki, dev().m_20148_(), 1, true);
        ClientKwamiPerchData.update(999_999, dev().m_20148_(), 0, true);
        Game.play("tick");
        // The expected anchor is Dev's position raised by m_20192_() plus 0.10 and moved 0.01
        // along z; Tikki must be within 1.0E-6 of it after one tick.
        Vec3 head = dev().m_20182_().m_82520_(0.0, dev().m_20192_() + 0.10, 0.01);
        assertTrue(entity(tikki).m_20182_().m_82554_(head) < 1.0E-6, entity(tikki).m_20182_().toString());
        // The entry for an id with no entity is dropped on the tick.
        assertTrue(ClientKwamiPerchData.get(999_999).isEmpty());

        // Removing Tikki with m_146870_ lets the next tick drop its entry as well, which leaves
        // the store empty.
        entity(tikki).m_146870_();
        Game.play("tick");
        assertTrue(ClientKwamiPerchData.snapshot().isEmpty());
    }

    // While controlling an ancient kwami, the keys go to it, its inventory replaces the player's, the hand is hidden.
    @Test
    void controllingAnAncientKwamiForwardsTheKeysAndHidesTheHand() {
        Game.play("/give @s kwami_plus:ancient_tikki_kwagatama", "/give @s nastyas_miracle_stones_mod:ladybug_miraculous_red",
                "/setblock 2 64 3 minecraft:chest", "select 1");
        int tikki = summon("tikki", 2, 2);
        // The apple Tikki holds is the one item in Dev's hand while controlling it.
        AncientKwamiControlEvents.setStoredStack(entity(tikki), new ItemStack(Items.f_42410_));
        // Uses the kwagatama on Tikki to take control, then sends key combinations: forward with
        // jump, then forward, back and left together, then attack, drop and inventory, and last a
        // forward press while a screen is open.
        String out = Game.play("use entity " + tikki, "tick", "use", "tick", "esc", "key key.forward", "key key.jump", "tick", "key key.forward",
                "key key.back", "key key.left", "tick", "attack " + tikki, "key key.drop", "key key.inventory", "tick", "key key.forward", "tick");
        assertTrue(out.contains("[to Dev] You are now controlling Tikki."), out);
        // Forward plus jump gives forward 1.0 and vertical 1.0.
        assertTrue(out.contains("AncientKwamiInputPacket[forward=1.0, strafe=0.0, vertical=1.0, "), out);
        // Forward and back cancel to 0.0, and left alone gives strafe 1.0.
        assertTrue(out.contains("AncientKwamiInputPacket[forward=0.0, strafe=1.0, vertical=0.0, "), out);
        assertTrue(out.contains("[packet to server] AncientKwamiAttackPacket[]\nattack: taken by the client"), out);
        assertTrue(out.contains("> use\n[packet to server] AncientKwamiUsePacket[]\nuse: taken by the client"), out);
        assertTrue(out.contains("[screen] Container (Tikki)"), out);
        // The drop key sends nothing while the inventory key opens the kwami's inventory instead
        // of Dev's.
        assertTrue(out.contains("> key key.drop\n> key key.inventory\n[packet to server] OpenAncientKwamiInventoryPacket[]\n"), out);
        assertTrue(out.contains("[screen] Tikki's Inventory"), out);
        // With a screen open the keys steer nothing.
        assertTrue(out.endsWith("> key key.forward\n> tick\n"), out);
        assertInstanceOf(AncientKwamiInventoryScreen.class, Minecraft.m_91087_().f_91080_);
        assertEquals("1 minecraft:apple", Minecraft.m_91087_().f_91074_.m_21205_().toString());
        assertFalse(Minecraft.m_91087_().handDrawn);

        out = Game.play("click Stop Control", "tick", "key key.inventory", "tick");
        assertTrue(out.contains("[packet to server] StopAncientKwamiControlPacket[]"), out);
        assertTrue(out.contains("[screen] Crafting"), out);
        assertTrue(Minecraft.m_91087_().handDrawn);
    }

    @Test
    void theVanillaInventoryIsReplacedWhileControlling() {
        Game.play("/give @s kwami_plus:ancient_tikki_kwagatama", "/give @s nastyas_miracle_stones_mod:ladybug_miraculous_red", "select 1");
        Game.play("use entity " + summon("tikki", 2, 2), "tick");
        Minecraft minecraft = Minecraft.m_91087_();
        // Opening the vanilla inventory screen while controlling is refused, so no screen is set
        // and the next tick shows the kwami's inventory.
        minecraft.m_91152_(new InventoryScreen(minecraft.f_91074_));
        assertNull(minecraft.f_91080_);
        String out = Game.play("tick");
        assertTrue(out.contains("[screen] Tikki's Inventory"), out);
    }

    // The client stores are cleared when the client logs out and in.
    @Test
    void theClientStoresAreClearedOnLoggingOutAndIn() {
        Game.play("/give @s kwami_plus:kwami_essence", "/give @s kwami_plus:ancient_plagg_kwagatama", "/give @s nastyas_miracle_stones_mod:black_ring");
        int tikki = summon("tikki", 2, 2);
        int plagg = summon("plagg", 4, 2);
        // Builds the state of every store: a bond from the essence, a perched Tikki from the
        // sneaking attack and control of Plagg through the ancient kwagatama.
        Game.play("select 1", "use entity " + tikki, "tick", "select 5", "sneak on", "attack " + tikki, "select 2", "use entity " + plagg, "tick");
        ClientKwamiHeldItemData.update(plagg, new ItemStack(Items.f_42410_));
        assertTrue(ClientKwamiBondData.getBondPercent(TIKKI) > 0);
        assertTrue(ClientKwamiPerchData.get(tikki).isPresent() && ClientAncientKwamiControl.isControlling());

        // Another player joining and leaving does not clear Dev's client stores.
        Game.play("join Alex", "leave Alex");
        assertTrue(ClientAncientKwamiControl.isControlling());
        // Dev leaving clears bond percentages, perch entries, held items and control.
        Game.play("leave Dev");
        assertEquals(0, ClientKwamiBondData.getBondPercent(TIKKI));
        assertTrue(ClientKwamiPerchData.snapshot().isEmpty() && ClientKwamiHeldItemData.get(plagg).m_41619_());
        assertFalse(ClientAncientKwamiControl.isControlling());

        // Seeds the stores again while logged out, to show that joining clears them too.
        ClientKwamiPerchData.update(tikki, UUID.randomUUID(), 0, true);
        ClientAncientKwamiControl.setControlledEntityId(plagg);
        Game.play("join Dev");
        assertTrue(ClientKwamiPerchData.snapshot().isEmpty());
        assertFalse(ClientAncientKwamiControl.isControlling());
        // After the join, forward sends no input packet, because control was cleared.
        String out = Game.play("key key.forward", "tick");
        assertFalse(out.contains("AncientKwamiInputPacket"), out);
    }

    @Test
    void heldItemsOfGoneEntitiesArePrunedEveryHundredTicks() {
        // Dev's id belongs to a live entity and 999_999 to none, so only the second entry should
        // be pruned.
        ClientKwamiHeldItemData.update(dev().m_19879_(), new ItemStack(Items.f_42410_));
        ClientKwamiHeldItemData.update(999_999, new ItemStack(Items.f_42410_));
        // After 98 ticks the stale entry is still there; two more ticks reach the hundredth, at
        // which it is gone.
        Game.play("tick 98");
        assertFalse(ClientKwamiHeldItemData.get(999_999).m_41619_());
        Game.play("tick 2");
        assertTrue(ClientKwamiHeldItemData.get(999_999).m_41619_());
        assertFalse(ClientKwamiHeldItemData.get(dev().m_19879_()).m_41619_());
    }

    // What the host runs at client setup registers the renderers, screens, model property and item renderers.
    @Test
    void clientSetupRegistersTheRenderersScreensAndItemHooks() {
        Minecraft minecraft = Minecraft.m_91087_();
        assertInstanceOf(KwamiForceFieldRenderer.class, minecraft.m_91290_().rendererFor(BeldeBex.KWAMI_FORCE_FIELD.get()));
        assertInstanceOf(KwamiStatueRenderer.class, minecraft.m_167982_().rendererFor(BeldeBex.KWAMI_STATUE_BLOCK_ENTITY.get()));

        ItemStack carried = new ItemStack(BeldeBex.CARRIED_KWAMI.get());
        var kwamiType = ItemProperties.getProperty(BeldeBex.CARRIED_KWAMI.get(), new ResourceLocation("kwami_plus", "kwami_type"));
        // A stack with no kwami type tag yields 0.0, while the wayzz type yields 0.7.
        assertEquals(0.0F, kwamiType.call(carried, null, null, 0));
        carried.m_41784_().m_128359_(CarriedKwamiItem.KWAMI_TYPE_KEY, "nastyas_miracle_stones_mod:wayzz");
        assertEquals(0.7F, kwamiType.call(carried, null, null, 0));
        assertInstanceOf(CarriedKwamiEntityItemRenderer.class, extensions(BeldeBex.CARRIED_KWAMI.get()).getCustomRenderer());
        assertInstanceOf(KwagatamaGeoRenderer.class, extensions(BeldeBex.ANCIENT_TIKKI_KWAGATAMA.get()).getCustomRenderer());

        Game.play("tick");
        // After a tick the base mod's TrailManager keeps its trails in a ConcurrentMap.
        assertInstanceOf(ConcurrentMap.class, TrailManager.getInstance().getAllTrails());
    }

    private static IClientItemExtensions extensions(net.minecraft.world.item.Item item) {
        // getRenderPropertiesInternal returns a plain object, so it is cast to read the custom
        // renderer.
        return (IClientItemExtensions) item.getRenderPropertiesInternal();
    }

    @Test
    void aKwamisHeldItemIsDrawnAtItsHands() {
        int tikki = summon("tikki", 2, 2);
        KwamiBondNetwork.syncKwamiHeldItem(entity(tikki), new ItemStack(Items.f_42410_));
        Game.play("tick");
        // drawn records what the item renderer drew; the brackets of the list's toString are
        // stripped before comparing.
        assertEquals("1 minecraft:apple", Minecraft.m_91087_().m_91291_().drawn.toString().replaceAll("[\\[\\]]", ""));

        // Syncing the empty stack clears the held item, so nothing is drawn on the next tick.
        KwamiBondNetwork.syncKwamiHeldItem(entity(tikki), ItemStack.f_41583_);
        Game.play("tick");
        assertTrue(Minecraft.m_91087_().m_91291_().drawn.isEmpty());
    }
}
