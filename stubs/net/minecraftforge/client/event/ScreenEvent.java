// Stand-in for Forge 1.20.1's ScreenEvent (net.minecraftforge.client.event): a screen opening, initialised, rendered, or clicked.
package net.minecraftforge.client.event;

import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

public abstract class ScreenEvent extends Event {
    private final Screen screen;

    protected ScreenEvent(Screen screen) {
        this.screen = screen;
    }

    public Screen getScreen() {
        return screen;
    }

    public abstract static class Init extends ScreenEvent {
        private final Consumer<AbstractWidget> add;

        protected Init(Screen screen, Consumer<AbstractWidget> add) {
            super(screen);
            this.add = add;
        }

        public void addListener(AbstractWidget widget) {
            add.accept(widget);
        }

        public static class Post extends Init {
            public Post(Screen screen, Consumer<AbstractWidget> add) {
                super(screen, add);
            }
        }
    }

    @Cancelable
    public static class Opening extends ScreenEvent {
        private Screen newScreen;

        /**
         * In this stub, currentScreen is dropped, while Forge keeps it for getCurrentScreen();
         * getScreen() and getNewScreen() both start as the screen being opened.
         */
        public Opening(Screen currentScreen, Screen screen) {
            super(screen);
            this.newScreen = screen;
        }

        public Screen getNewScreen() {
            return newScreen;
        }

        public void setNewScreen(Screen newScreen) {
            this.newScreen = newScreen;
        }
    }

    public abstract static class Render extends ScreenEvent {
        private final GuiGraphics guiGraphics;

        /**
         * In this stub, mouseX, mouseY and partialTick are ignored and have no getters, while
         * Forge keeps them for getMouseX(), getMouseY() and getPartialTick().
         */
        protected Render(Screen screen, GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
            super(screen);
            this.guiGraphics = guiGraphics;
        }

        public GuiGraphics getGuiGraphics() {
            return guiGraphics;
        }

        public static class Post extends Render {
            public Post(Screen screen, GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
                super(screen, guiGraphics, mouseX, mouseY, partialTick);
            }
        }
    }

    public abstract static class MouseButtonPressed extends ScreenEvent {
        private final double mouseX;
        private final double mouseY;
        private final int button;

        protected MouseButtonPressed(Screen screen, double mouseX, double mouseY, int button) {
            super(screen);
            this.mouseX = mouseX;
            this.mouseY = mouseY;
            this.button = button;
        }

        public double getMouseX() {
            return mouseX;
        }

        public double getMouseY() {
            return mouseY;
        }

        public int getButton() {
            return button;
        }

        @Cancelable
        public static class Pre extends MouseButtonPressed {
            public Pre(Screen screen, double mouseX, double mouseY, int button) {
                super(screen, mouseX, mouseY, button);
            }
        }
    }
}
