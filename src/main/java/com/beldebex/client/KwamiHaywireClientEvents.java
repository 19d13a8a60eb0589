/*
 * Intercepts left clicks on listed screens from another mod's GUI package. When a click lands on
 * one of that screen's power buttons, it cancels the click and shows this mod's choice screen
 * first. POWER_BUTTONS maps each screen's simple class name to a kwami id and the names of private
 * button fields. Those fields are read by reflection both to hit-test the click and later to press
 * the native button from the KwamiPowerChoiceScreen callback. Wayzz skips the choice screen and
 * sends a haywire request directly.
 */
package com.beldebex.client;

import com.beldebex.bond.KwamiBondNetwork;
import com.mojang.logging.LogUtils;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;

@Mod.EventBusSubscriber(modid = "kwami_plus", value = Dist.CLIENT)
public final class KwamiHaywireClientEvents {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final String NASTIA_GUI_PACKAGE = "net.mcreator.nastyasmiraclestonesmod.client.gui.";
    private static final Map<String, PowerTrigger> POWER_BUTTONS = Map.of(
            "PlaggGUIScreen", trigger("plagg", "imagebutton_cat_button1"),
            "TrixxGUIScreen", trigger("trixx", "imagebutton_fox_button1"),
            "PollenGUIScreen", trigger("pollen", "imagebutton_bee_button1"),
            "RevealedPollenGUIScreen", trigger("pollen",
                    "imagebutton_bee_button1", "imagebutton_bee_button11", "imagebutton_bee_button12", "imagebutton_bee_button13"),
            "WayzzMenuScreen", trigger("wayzz", "imagebutton_turtle_button1"),
            "DuusuGUIScreen", trigger("duusu", "imagebutton_peacock_button1"));

    private KwamiHaywireClientEvents() {
    }

    @SubscribeEvent
    public static void showPowerChoiceBeforeNativeClick(ScreenEvent.MouseButtonPressed.Pre event) {
        if (event.getButton() != 0) {
            return;
        }

        Screen screen = event.getScreen();
        // The package is checked first because a simple class name alone could match a screen from
        // elsewhere.
        if (!screen.getClass().getName().startsWith(NASTIA_GUI_PACKAGE)) {
            return;
        }

        // Screens in that package with no entry here, and clicks that miss every listed button,
        // pass through unchanged.
        PowerTrigger trigger = POWER_BUTTONS.get(screen.getClass().getSimpleName());
        AbstractButton powerButton = trigger == null
                ? null
                : clickedPowerButton(screen, trigger, event.getMouseX(), event.getMouseY());
        if (trigger == null || powerButton == null) {
            return;
        }

        // Swallow the native click; the power button is pressed later from the choice screen
        event.setCanceled(true);
        // Matched by the id's path only. This branch never reaches pressCurrentPowerButton, so the
        // native wayzz button is not pressed.
        if ("wayzz".equals(trigger.kwamiType().m_135815_())) {
            KwamiBondNetwork.sendStartKwamiHaywire(trigger.kwamiType(), "protection");
            Minecraft.m_91087_().m_6937_(() -> Minecraft.m_91087_().m_91152_(null));
            return;
        }

        // The choice screen is opened through m_6937_ rather than inside the event handler. The
        // callback captures the original screen object, so the native button is later looked up on
        // that same instance.
        Minecraft.m_91087_().m_6937_(() -> KwamiPowerChoiceScreen.open(
                screen,
                trigger.kwamiType(),
                () -> pressCurrentPowerButton(screen, trigger)));
    }

    private static boolean pressCurrentPowerButton(Screen screen, PowerTrigger trigger) {
        // Set.of has no fixed iteration order, so with several fields the first usable button
        // found is pressed, which need not be the one clicked.
        for (String fieldName : trigger.buttonFields()) {
            try {
                Field field = screen.getClass().getDeclaredField(fieldName);
                field.setAccessible(true);
                Object value = field.get(screen);
                if (value instanceof AbstractButton button && button.f_93623_ && button.f_93624_) {
                    button.m_5691_();
                    return true;
                }
            } catch (ReflectiveOperationException | RuntimeException exception) {
                // Unlike clickedPowerButton, any reflection or runtime failure ends the search at
                // once and reports false to the caller.
                LOGGER.error("Could not invoke the native {} power button", trigger.kwamiType(), exception);
                return false;
            }
        }

        // Reached when every field was read but none held a button with both f_93623_ and f_93624_
        // set.
        LOGGER.warn("Could not find the native {} power button after reopening its screen", trigger.kwamiType());
        return false;
    }

    private static AbstractButton clickedPowerButton(Screen screen, PowerTrigger trigger, double mouseX, double mouseY) {
        for (String fieldName : trigger.buttonFields()) {
            try {
                Field field = screen.getClass().getDeclaredField(fieldName);
                field.setAccessible(true);
                Object value = field.get(screen);
                // A button counts as clicked only when f_93623_ and f_93624_ are set and m_5953_
                // accepts the mouse position.
                if (value instanceof AbstractButton button && button.f_93623_ && button.f_93624_
                        && button.m_5953_(mouseX, mouseY)) {
                    return button;
                }
            } catch (ReflectiveOperationException | RuntimeException ignored) {
            }
        }
        return null;
    }

    private static PowerTrigger trigger(String kwamiPath, String... buttonFields) {
        // Set.of rejects duplicate field names with an exception when POWER_BUTTONS is built.
        return new PowerTrigger(new ResourceLocation("nastyas_miracle_stones_mod", kwamiPath), Set.of(buttonFields));
    }

    private record PowerTrigger(ResourceLocation kwamiType, Set<String> buttonFields) {
    }
}
