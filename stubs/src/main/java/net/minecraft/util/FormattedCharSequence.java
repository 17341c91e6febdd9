// Stand-in for the game's class, not the real one: one line of text as the font laid it out.
package net.minecraft.util;

public interface FormattedCharSequence {
    String text();
}
