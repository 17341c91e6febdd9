// Stand-in for the game's class, not the real one: the text console shows no colours.
package net.minecraft;

public enum ChatFormatting {
    AQUA, DARK_GRAY, GRAY, GOLD, YELLOW, WHITE, BOLD
}
