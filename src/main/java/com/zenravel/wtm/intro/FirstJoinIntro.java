/*
 * Shows a one-time chat tip when a server-side player logs in. onLogin returns early unless the
 * intro and journaling config flags are on and the wtm.selftest property is unset. It also returns
 * if a flag in the player's persistent NBT already marks the tip as seen. Otherwise it records the
 * flag and schedules sendIntro on the server thread. sendIntro then sends a block of styled
 * translatable lines framed by blank lines.
 */
package com.zenravel.wtm.intro;

import com.zenravel.wtm.config.WtmConfig;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/**
 * Once per player: tip on first join. Skipped when the {@code wtm.selftest} system property is true.
 */
public final class FirstJoinIntro {
    private static final String ROOT_KEY = "zenravel";
    private static final String SEEN_KEY = "introShown";

    private FirstJoinIntro() {}

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // Only server players carry persistent data and can be sent system messages, so any other
        // entity is ignored.
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        if (!WtmConfig.SHOW_FIRST_JOIN_INTRO.getAsBoolean()) {
            return;
        }
        // Boolean.getBoolean is true only when the JVM system property equals "true", ignoring
        // case.
        if (Boolean.getBoolean("wtm.selftest")) {
            return;
        }
        if (!WtmConfig.ENABLED.getAsBoolean()) {
            return;
        }

        CompoundTag root = player.getPersistentData().getCompound(ROOT_KEY);
        if (root.getBoolean(SEEN_KEY)) {
            return;
        }
        // The flag is saved before the deferred send, so a player who disconnects first still
        // counts as having seen the tip.
        root.putBoolean(SEEN_KEY, true);
        player.getPersistentData().put(ROOT_KEY, root);

        MinecraftServer server = player.getServer();
        if (server == null) {
            return;
        }
        // Deferred twice so the tip is sent after the login has fully completed.
        server.execute(() -> server.execute(() -> {
            // The player may have left between scheduling and execution; messaging them then is
            // skipped.
            if (player.hasDisconnected()) {
                return;
            }
            sendIntro(player);
        }));
    }

    private static void sendIntro(ServerPlayer player) {
        // Blank literal lines before and after set the tip apart from surrounding chat.
        player.sendSystemMessage(Component.literal(""));
        player.sendSystemMessage(Component.translatable("zenravel.intro.title")
                .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD));
        player.sendSystemMessage(Component.translatable("zenravel.intro.auto")
                .withStyle(ChatFormatting.GRAY));
        player.sendSystemMessage(Component.translatable("zenravel.intro.help")
                .withStyle(ChatFormatting.YELLOW));
        player.sendSystemMessage(Component.translatable("zenravel.intro.hint")
                .withStyle(ChatFormatting.DARK_GRAY));
        player.sendSystemMessage(Component.literal(""));
    }
}
