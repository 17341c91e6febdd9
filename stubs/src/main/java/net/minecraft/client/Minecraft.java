// Stand-in for the game's class, not the real one: the client; the open screen is drawn as printed text.
package net.minecraft.client;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;

public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();
    public final Font font = new Font();
    public Screen screen;

    public static Minecraft getInstance() {
        return INSTANCE;
    }

    public void setScreen(Screen screen) {
        this.screen = screen;
        if (screen == null) {
            System.out.println("[screen] closed");
            return;
        }
        screen.init(this, 480, 270);
        render();
    }

    /** Draws the open screen once and prints it. */
    public void render() {
        GuiGraphics graphics = new GuiGraphics();
        screen.render(graphics, 0, 0, 0.0f);
        graphics.print();
    }
}
