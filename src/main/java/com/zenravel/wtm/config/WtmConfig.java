/*
 * Declares the mod's config schema as NeoForge config values that other code reads at runtime
 * through getters such as getAsBoolean. Every field's initializer calls define on the one shared
 * builder, and SPEC is built from it last. Because Java runs static initializers in textual order,
 * only entries defined above SPEC end up in the built spec. Numeric entries carry an inclusive
 * range, and the library enforces each entry's range and default.
 */
package com.zenravel.wtm.config;

import java.util.List;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * World Time Machine config.
 */
public final class WtmConfig {
    /**
     * Shared and mutable: each define call below adds its entry to this builder in declaration
     * order.
     */
    private static final ModConfigSpec.Builder BUILDER = new ModConfigSpec.Builder();

    public static final ModConfigSpec.BooleanValue ENABLED =
            BUILDER.comment("Enable continuous chunk journaling")
                    .define("enabled", true);

    public static final ModConfigSpec.BooleanValue PLAYER_WATCHED_ONLY =
            BUILDER.comment("Only auto-checkpoint chunks currently within any online player's view distance")
                    .define("playerWatchedOnly", true);

    public static final ModConfigSpec.BooleanValue CHECKPOINT_ON_CHANGE =
            BUILDER.comment("Every change in a watched chunk raises a flag; flagged chunks are checkpointed next tick")
                    .define("checkpointOnChange", true);

    /**
     * Range is 1 to 1440 minutes (24 * 60), so the longest window is one day.
     */
    public static final ModConfigSpec.IntValue WINDOW_MINUTES =
            BUILDER.comment("How long to keep chunk snapshots (minutes)")
                    .defineInRange("windowMinutes", 15, 1, 24 * 60);

    /**
     * Upper bound 100 * 1024 = 102400 MB; the 64 MB floor matches FREE_DISK_WARN_MB's floor.
     */
    public static final ModConfigSpec.IntValue MAX_DISK_MB =
            BUILDER.comment("Hard cap for journal disk usage (megabytes)")
                    .defineInRange("maxDiskMb", 2048, 64, 100 * 1024);

    /**
     * Upper bound is 10 * 60 = 600 seconds.
     */
    public static final ModConfigSpec.IntValue MIN_SECONDS_BETWEEN_SNAPSHOTS =
            BUILDER.comment("Minimum seconds between written snapshots of the same chunk (anti disk-spam). Baseline-before-damage can still fire sooner.")
                    .defineInRange("minSecondsBetweenSnapshots", 2, 1, 10 * 60);

    public static final ModConfigSpec.IntValue DEFAULT_UNDO_STEPS =
            BUILDER.comment("Default /wtm undo depth: how many change-bursts to rewind (1 = only the latest accident)")
                    .defineInRange("defaultUndoSteps", 1, 1, 20);

    public static final ModConfigSpec.IntValue DEFAULT_RADIUS_CHUNKS =
            BUILDER.comment("Radius used only by /wtm checkpoint. Undo radius is automatic from farthest recent change.")
                    .defineInRange("defaultRadiusChunks", 4, 0, 32);

    public static final ModConfigSpec.IntValue MAX_UNDO_RADIUS =
            BUILDER.comment("Hard cap when auto-sizing undo from farthest journaled change (chunks)")
                    .defineInRange("maxUndoRadius", 16, 0, 32);

    /**
     * Defaults to an empty list, and empty lists are accepted; the supplier gives the default for
     * a newly added element, and the validator accepts only String elements.
     */
    public static final ModConfigSpec.ConfigValue<List<? extends String>> DIMENSION_BLACKLIST =
            BUILDER.comment("Dimension ids that should never be journaled (e.g. minecraft:the_nether)")
                    .defineListAllowEmpty(
                            "dimensionBlacklist",
                            List.of(),
                            () -> "",
                            o -> o instanceof String);

    public static final ModConfigSpec.IntValue FREE_DISK_WARN_MB =
            BUILDER.comment("Pause journaling when free disk space drops below this many megabytes")
                    .defineInRange("freeDiskWarnMb", 512, 64, 100 * 1024);

    /**
     * Range 1 to 32, so a restore always makes progress of at least one chunk per tick.
     */
    public static final ModConfigSpec.IntValue CHUNKS_PER_TICK =
            BUILDER.comment("How many chunks to restore per server tick during /wtm undo (prevents watchdog crashes on huge undos)")
                    .defineInRange("chunksPerTick", 5, 1, 32);

    public static final ModConfigSpec.BooleanValue CHAT_AUTO_SAVE =
            BUILDER.comment("Broadcast a chat message when automatic journaling saves chunks")
                    .define("chatAutoSave", true);

    /**
     * Range 0 to 3600 seconds, with 0 being the immediate-announce case described in the comment.
     */
    public static final ModConfigSpec.IntValue CHAT_AUTO_SAVE_SECONDS =
            BUILDER.comment("How often to announce auto-saves in chat (seconds). 0 = every snapshot batch immediately")
                    .defineInRange("chatAutoSaveSeconds", 60, 0, 3600);

    public static final ModConfigSpec.BooleanValue SHOW_FIRST_JOIN_INTRO =
            BUILDER.comment("Show a short command tip the first time a player joins this world")
                    .define("showFirstJoinIntro", true);

    public static final ModConfigSpec.BooleanValue CLEAR_JOURNAL_ON_EXIT =
            BUILDER.comment("Delete all journal snapshots when the world/server stops (saves disk; undo only lasts for the session)")
                    .define("clearJournalOnExit", true);

    /**
     * The floor of 2 seconds keeps bursts from splitting on every single edit.
     */
    public static final ModConfigSpec.IntValue UNDO_BURST_GAP_SECONDS =
            BUILDER.comment("Idle seconds without player break/place before the next edit opens a NEW undo step. Ambient world ticks do not reset this timer.")
                    .defineInRange("undoBurstGapSeconds", 5, 2, 120);

    /**
     * Must stay the last field so that every define above is included when build() runs.
     */
    public static final ModConfigSpec SPEC = BUILDER.build();

    /**
     * Private constructor: the class only holds static config values and is never instantiated.
     */
    private WtmConfig() {
    }
}
