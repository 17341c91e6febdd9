// Stand-in for the game's class, not the real one: collects the text drawn and prints it top to bottom.
package net.minecraft.client.gui;

import java.util.Map;
import java.util.TreeMap;

import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public class GuiGraphics {
    private final Map<Integer, Map<Integer, String>> rows = new TreeMap<>();

    public void fill(int minX, int minY, int maxX, int maxY, int color) {
        // Boxes are not printed.
    }

    public void drawCenteredString(Font font, Component text, int x, int y, int color) {
        String s = text.getString();
        rows.computeIfAbsent(y, row -> new TreeMap<>()).put(x - font.width(s) / 2, s);
    }

    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color, boolean dropShadow) {
        rows.computeIfAbsent(y, row -> new TreeMap<>()).put(x, text.text());
        return x + font.width(text.text());
    }

    public void print() {
        rows.values().forEach(row -> System.out.println("[screen] " + String.join("   ", row.values())));
    }
}
