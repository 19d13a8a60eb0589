/*
 * Redirects the local player's input to a controlled Ancient Kwami, and no handler does anything
 * unless ClientAncientKwamiControl.isControlling() is true. At the END of each client tick it
 * keeps the camera on the controlled entity, sends movement keys and view angles through
 * KwamiBondNetwork, and turns inventory attempts into requests for the Kwami's inventory. Attack
 * and use interactions, inventory screens and certain key presses are cancelled at HIGHEST
 * priority and sent on as Kwami actions. The player's own hand and arm are not drawn, and at the
 * START of each render tick the controlled rotation is matched to the player.
 */
package com.beldebex.client;

import com.beldebex.bond.KwamiBondNetwork;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.RenderArmEvent;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.lwjgl.glfw.GLFW;

@Mod.EventBusSubscriber(modid = "kwami_plus", value = Dist.CLIENT)
public final class ClientAncientKwamiControlEvents {
    private ClientAncientKwamiControlEvents() {
    }

    @SubscribeEvent
    public static void sendControlledKwamiInput(TickEvent.ClientTickEvent event) {
        // Runs once per tick, in the END phase only, and sends nothing outside control mode.
        if (event.phase != TickEvent.Phase.END || !ClientAncientKwamiControl.isControlling()) {
            return;
        }

        Minecraft minecraft = Minecraft.m_91087_();
        LocalPlayer player = minecraft.f_91074_;
        // With no player or no level there is nothing to drive, so the camera and input steps are
        // skipped.
        if (player == null || minecraft.f_91073_ == null) {
            return;
        }

        ClientAncientKwamiControl.clearIfMissing();
        ClientAncientKwamiControl.setCameraToControlledEntity();

        // This is a per-tick fallback to replacePlayerInventory, which cancels the screen when it
        // opens; returning here skips movement input for this tick.
        if (minecraft.f_91080_ instanceof InventoryScreen) {
            // Replace the vanilla inventory with the controlled Ancient Kwami's inventory.
            minecraft.m_91152_(null);
            KwamiBondNetwork.sendOpenAncientKwamiInventory();
            return;
        }

        Options options = minecraft.f_91066_;
        // While any other screen is open, movement keys are not sent, so input meant for a GUI
        // doesn't steer the Kwami.
        if (minecraft.f_91080_ != null) {
            return;
        }

        sendMovementInput(player, options);
        // Each queued click of this mapping becomes one inventory request, and draining the queue
        // here keeps the same clicks from being handled again elsewhere.
        while (options.f_92092_.m_90859_()) {
            KwamiBondNetwork.sendOpenAncientKwamiInventory();
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void useControlledKwami(InputEvent.InteractionKeyMappingTriggered event) {
        if (!ClientAncientKwamiControl.isControlling()) {
            return;
        }

        Minecraft minecraft = Minecraft.m_91087_();
        // With a screen open the click belongs to that screen, so the event is left alone.
        if (minecraft.f_91074_ == null || minecraft.f_91080_ != null) {
            return;
        }

        if (event.isAttack()) {
            KwamiBondNetwork.sendAncientKwamiAttack();
            event.setSwingHand(false);
            event.setCanceled(true);
        } else if (event.isUseItem()) {
            KwamiBondNetwork.sendAncientKwamiUse();
            event.setSwingHand(false);
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void aimControlledKwamiAtView(TickEvent.RenderTickEvent event) {
        // Runs at the START of each render tick, before the frame is drawn, so the controlled
        // entity faces wherever the player is looking in that frame.
        if (event.phase != TickEvent.Phase.START || !ClientAncientKwamiControl.isControlling()) {
            return;
        }

        Minecraft minecraft = Minecraft.m_91087_();
        LocalPlayer player = minecraft.f_91074_;
        if (player == null || minecraft.f_91073_ == null) {
            return;
        }

        ClientAncientKwamiControl.matchControlledRotationToPlayer(player);
    }

    /**
     * Each axis ends up as +1, -1 or 0: the first key of a pair adds one and the second subtracts
     * one, so holding both cancels out (1 + -1 = 0). The axes are sent along with the player's
     * m_146908_() and m_146909_() values and whether f_92091_ is down.
     */
    private static void sendMovementInput(LocalPlayer player, Options options) {
        float forward = 0.0F;
        if (options.f_92085_.m_90857_()) {
            forward += 1.0F;
        }
        if (options.f_92087_.m_90857_()) {
            forward -= 1.0F;
        }

        float strafe = 0.0F;
        if (options.f_92086_.m_90857_()) {
            strafe += 1.0F;
        }
        if (options.f_92088_.m_90857_()) {
            strafe -= 1.0F;
        }

        float vertical = 0.0F;
        if (options.f_92089_.m_90857_()) {
            vertical += 1.0F;
        }
        if (options.f_92090_.m_90857_()) {
            vertical -= 1.0F;
        }

        KwamiBondNetwork.sendAncientKwamiInput(
                forward,
                strafe,
                vertical,
                player.m_146908_(),
                player.m_146909_(),
                options.f_92091_.m_90857_());
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void openControlledKwamiInventory(InputEvent.Key event) {
        if (!ClientAncientKwamiControl.isControlling() || event.getAction() != GLFW.GLFW_PRESS) {
            return;
        }

        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ == null || minecraft.f_91080_ != null) {
            return;
        }

        Options options = minecraft.f_91066_;
        // This key is fully swallowed: queued clicks drained and pressed state cleared.
        if (options.f_92094_.m_90832_(event.getKey(), event.getScanCode())) {
            while (options.f_92094_.m_90859_()) {
                // Swallow the queued clicks so vanilla doesn't act on this key.
            }
            // Clearing the pressed state as well as the queued clicks keeps the key from still
            // reading as held afterwards.
            options.f_92094_.m_7249_(false);
            return;
        }

        if (!options.f_92092_.m_90832_(event.getKey(), event.getScanCode())) {
            return;
        }

        while (options.f_92092_.m_90859_()) {
            // Keep controlled-seat input from also opening vanilla's inventory.
        }
        options.f_92092_.m_7249_(false);
        KwamiBondNetwork.sendOpenAncientKwamiInventory();
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void replacePlayerInventory(ScreenEvent.Opening event) {
        // Cancelling the screen as it opens means the vanilla inventory never appears during
        // control; the tick handler deals with one that is already open.
        if (ClientAncientKwamiControl.isControlling() && event.getScreen() instanceof InventoryScreen) {
            event.setCanceled(true);
            KwamiBondNetwork.sendOpenAncientKwamiInventory();
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void hidePlayerHandWhileControlling(RenderHandEvent event) {
        // The camera sits on the controlled entity, so the player's own first-person hand is not
        // drawn.
        if (ClientAncientKwamiControl.isControlling()) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void hidePlayerArmWhileControlling(RenderArmEvent event) {
        if (ClientAncientKwamiControl.isControlling()) {
            event.setCanceled(true);
        }
    }
}
