// Stand-in for Minecraft 1.20.1's Options (net.minecraft.client): the game's key mappings, plus those registered by mods.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.platform.InputConstants;

import org.lwjgl.glfw.GLFW;

public class Options {
    public final KeyMapping f_92085_ = new KeyMapping("key.forward", GLFW.GLFW_KEY_W, "key.categories.movement");
    public final KeyMapping f_92086_ = new KeyMapping("key.left", GLFW.GLFW_KEY_A, "key.categories.movement");
    public final KeyMapping f_92087_ = new KeyMapping("key.back", GLFW.GLFW_KEY_S, "key.categories.movement");
    public final KeyMapping f_92088_ = new KeyMapping("key.right", GLFW.GLFW_KEY_D, "key.categories.movement");
    public final KeyMapping f_92089_ = new KeyMapping("key.jump", GLFW.GLFW_KEY_SPACE, "key.categories.movement");
    public final KeyMapping f_92090_ = new KeyMapping("key.sneak", GLFW.GLFW_KEY_LEFT_SHIFT, "key.categories.movement");
    public final KeyMapping f_92091_ = new KeyMapping("key.sprint", GLFW.GLFW_KEY_LEFT_CONTROL, "key.categories.movement");
    public final KeyMapping f_92092_ = new KeyMapping("key.inventory", GLFW.GLFW_KEY_E, "key.categories.inventory");
    public final KeyMapping f_92094_ = new KeyMapping("key.drop", GLFW.GLFW_KEY_Q, "key.categories.inventory");
    public final KeyMapping keyUse = new KeyMapping("key.use", InputConstants.Type.MOUSE, GLFW.GLFW_MOUSE_BUTTON_RIGHT, "key.categories.gameplay");
    public final KeyMapping keyAttack = new KeyMapping("key.attack", InputConstants.Type.MOUSE, GLFW.GLFW_MOUSE_BUTTON_LEFT, "key.categories.gameplay");
    /**
     * Eleven mappings in a growable list; the game's Options holds many more, such as chat and the
     * hotbar slots, in an array.
     */
    public final List<KeyMapping> keyMappings = new ArrayList<>(List.of(
            f_92085_, f_92086_, f_92087_, f_92088_, f_92089_, f_92090_, f_92091_, f_92092_, f_92094_, keyUse, keyAttack));

    /**
     * No such lookup exists on the game's Options; an unknown name gives null here.
     */
    public KeyMapping find(String name) {
        for (KeyMapping mapping : keyMappings) {
            if (mapping.getName().equals(name)) {
                return mapping;
            }
        }
        return null;
    }
}
