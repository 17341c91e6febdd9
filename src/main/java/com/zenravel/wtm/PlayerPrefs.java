/*
 * Reads and flips two boolean flags kept in one compound under the mod id inside a player's
 * persistent NBT data; a flag that was never set reads as false. Each toggle reads the compound,
 * inverts the flag, writes it back and stores the compound again under the same key.
 */
package com.zenravel.wtm;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;

/** Per-player preferences stored in the player NBT persistent data. */
public final class PlayerPrefs {

    private static final String ROOT = ZenraVel.MOD_ID;
    private static final String HIDE_SAVE_CHAT = "hideSaveChat";
    private static final String DEBUG_MODE = "debugMode";

    private PlayerPrefs() {
    }

    public static boolean hideSaveChat(ServerPlayer player) {
        CompoundTag root = player.getPersistentData().getCompound(ROOT);
        return root.getBoolean(HIDE_SAVE_CHAT);
    }

    public static boolean toggleHideSaveChat(ServerPlayer player) {
        CompoundTag root = player.getPersistentData().getCompound(ROOT);
        boolean next = !root.getBoolean(HIDE_SAVE_CHAT);
        root.putBoolean(HIDE_SAVE_CHAT, next);
        // getCompound hands back a new, unattached tag when the key is missing, so without this
        // put the first toggle on a player would be lost.
        player.getPersistentData().put(ROOT, root);
        return next;
    }

    public static boolean debugMode(ServerPlayer player) {
        CompoundTag root = player.getPersistentData().getCompound(ROOT);
        return root.getBoolean(DEBUG_MODE);
    }

    public static boolean toggleDebugMode(ServerPlayer player) {
        // Same read, invert and store-back sequence as toggleHideSaveChat, applied to the debug
        // flag; the returned value is the new state.
        CompoundTag root = player.getPersistentData().getCompound(ROOT);
        boolean next = !root.getBoolean(DEBUG_MODE);
        root.putBoolean(DEBUG_MODE, next);
        player.getPersistentData().put(ROOT, root);
        return next;
    }
}
