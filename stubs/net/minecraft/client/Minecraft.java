// Stand-in for Minecraft 1.20.1's Minecraft (net.minecraft.client): the client singleton with its player, level, open screen,
// options, font and renderers; setScreen prints each screen opened; key, typing and click input are taken as the game takes them.
package net.minecraft.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.HitResult;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.RenderArmEvent;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;

import org.lwjgl.glfw.GLFW;

public class Minecraft {
    private static Minecraft instance;

    public final Options f_91066_ = new Options();
    public final Font f_91062_ = new Font();
    public LocalPlayer f_91074_;
    public ClientLevel f_91073_;
    public Screen f_91080_;
    public HitResult f_91077_;
    public final Camera camera = new Camera();
    // The scaled GUI size of a 1280x720 window at GUI scale 3.
    public int guiWidth = 427;
    public int guiHeight = 240;
    private Entity cameraEntity;
    // Whether the last frame would have drawn the player's first-person hand (nothing is drawn).
    public boolean handDrawn;
    private final EntityModelSet entityModels = new EntityModelSet();
    private final ItemRenderer itemRenderer = new ItemRenderer();
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher();
    private final BlockEntityRenderDispatcher blockEntityRenderDispatcher = new BlockEntityRenderDispatcher();
    private final RenderBuffers renderBuffers = new RenderBuffers();

    /**
     * Creates the instance on first call, unlike the game, whose getInstance only returns the one
     * its constructor set.
     */
    public static Minecraft m_91087_() {
        if (instance == null) {
            instance = new Minecraft();
        }
        return instance;
    }

    /**
     * The old screen's removed() is never called and a null screen stays null, unlike the game,
     * which opens the title or death screen in its place.
     */
    public void m_91152_(Screen screen) {
        Screen old = f_91080_;
        if (screen != null) {
            ScreenEvent.Opening event = new ScreenEvent.Opening(old, screen);
            if (MinecraftForge.EVENT_BUS.post(event)) {
                return;
            }
            screen = event.getNewScreen();
        }
        if (screen == null && old == null) {
            return;
        }
        f_91080_ = screen;
        System.out.println("[screen] " + (screen == null ? "closed" : screen.getTitle().getString()));
        if (screen != null) {
            for (KeyMapping mapping : f_91066_.keyMappings) {
                mapping.release();
            }
            screen.init(this, guiWidth, guiHeight);
        }
    }

    // The game's execute: on its own thread and outside a queued task (always so here, one thread) it runs at once.
    public void m_6937_(Runnable task) {
        task.run();
    }

    public Entity m_91288_() {
        return cameraEntity;
    }

    public void m_91118_(Entity entity) {
        cameraEntity = entity;
    }

    public RenderBuffers m_91269_() {
        return renderBuffers;
    }

    public ItemRenderer m_91291_() {
        return itemRenderer;
    }

    public EntityRenderDispatcher m_91290_() {
        return entityRenderDispatcher;
    }

    public BlockEntityRenderDispatcher m_167982_() {
        return blockEntityRenderDispatcher;
    }

    public EntityModelSet m_167973_() {
        return entityModels;
    }

    public void joinWorld(LocalPlayer player, ClientLevel level) {
        f_91073_ = level;
        f_91074_ = player;
        cameraEntity = player;
        MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn(player));
    }

    public void leaveWorld() {
        MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut(f_91074_));
        m_91152_(null);
        f_91074_ = null;
        f_91073_ = null;
        cameraEntity = null;
    }

    // One client tick: Forge's start event, the inventory key, Forge's end event.
    // Other key actions (use, attack, drop) are the console's own verbs.
    public void tick() {
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
        if (f_91080_ == null && f_91074_ != null) {
            while (f_91066_.f_92092_.m_90859_()) {
                m_91152_(new InventoryScreen(f_91074_));
            }
        }
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
    }

    // One frame: the render tick events, the level stage and the hand the project listens to; nothing is drawn.
    public void renderFrame() {
        itemRenderer.drawn.clear();
        MinecraftForge.EVENT_BUS.post(new TickEvent.RenderTickEvent(TickEvent.Phase.START, 0.0F));
        if (f_91073_ != null && cameraEntity != null) {
            camera.setup(cameraEntity);
            MinecraftForge.EVENT_BUS.post(new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_ENTITIES, new PoseStack(), 0.0F, camera));
        }
        // The first-person hand: Forge asks before drawing it, and before drawing the bare arm of an empty main hand.
        handDrawn = f_91074_ != null && !MinecraftForge.EVENT_BUS.post(new RenderHandEvent())
                && (!f_91074_.m_21205_().m_41619_() || !MinecraftForge.EVENT_BUS.post(new RenderArmEvent()));
        MinecraftForge.EVENT_BUS.post(new TickEvent.RenderTickEvent(TickEvent.Phase.END, 0.0F));
    }

    // A key going down (GLFW_PRESS) or up (GLFW_RELEASE), as the keyboard handler takes it: an open screen first,
    // else the key mappings bound to it; then Forge's key event.
    public void keyInput(int key, int scanCode, int action) {
        // Screen keys skip Forge's ScreenEvent.KeyPressed events and modifiers are always 0,
        // unlike the game.
        if (f_91080_ != null && action == GLFW.GLFW_PRESS && f_91080_.m_7933_(key, scanCode, 0)) {
            return;
        }
        if (f_91080_ == null || action == GLFW.GLFW_RELEASE) {
            for (KeyMapping mapping : f_91066_.keyMappings) {
                if (mapping.m_90832_(key, scanCode)) {
                    mapping.m_7249_(action != GLFW.GLFW_RELEASE);
                    if (action == GLFW.GLFW_PRESS) {
                        mapping.click();
                    }
                }
            }
        }
        MinecraftForge.EVENT_BUS.post(new InputEvent.Key(key, scanCode, action, 0));
    }

    /**
     * No ScreenEvent.CharacterTyped is posted, unlike the game.
     */
    public void charTyped(char character) {
        if (f_91080_ != null) {
            f_91080_.charTyped(character, 0);
        }
    }

    // A left click at a place on the open screen; Forge's pre event may take it first.
    public void clickAt(double mouseX, double mouseY) {
        // No Post event follows the click, unlike the game.
        Screen screen = f_91080_;
        if (screen != null && !MinecraftForge.EVENT_BUS.post(new ScreenEvent.MouseButtonPressed.Pre(screen, mouseX, mouseY, 0))) {
            screen.mouseClicked(mouseX, mouseY, 0);
        }
    }
}
