/*
 * Registers the /wtm command tree and implements each subcommand by delegating to the shared
 * services and journal held by ZenraVel. Every handler first checks that the service it needs is
 * non-null and replies "not ready" otherwise, so commands can run before setup without throwing.
 * Undo, status, checkpoint, debug and resetsteps require permission level 2, while quiet and help
 * are open to everyone. Handlers return 0 on failure and otherwise a positive count or 1, which
 * becomes the Brigadier command result.
 */
package com.zenravel.wtm.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.zenravel.wtm.PlayerPrefs;
import com.zenravel.wtm.ZenraVel;
import com.zenravel.wtm.config.WtmConfig;
import com.zenravel.wtm.journal.ChunkJournal;
import com.zenravel.wtm.journal.DirtyChunkTracker;
import com.zenravel.wtm.network.OpenHelpPayload;
import com.zenravel.wtm.restore.UndoService;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

public final class WtmCommands {
	private WtmCommands() {
	}

	/**
	 * Bare /wtm falls through to help. For undo, omitting the steps argument uses the configured
	 * default, while an explicit value must be between 1 and 20 or Brigadier rejects it before
	 * undo runs.
	 */
	public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
		dispatcher.register(Commands.literal("wtm")
				.then(Commands.literal("undo")
						.requires(src -> src.hasPermission(2))
						.executes(ctx -> undo(ctx, WtmConfig.DEFAULT_UNDO_STEPS.getAsInt()))
						.then(Commands.argument("steps", IntegerArgumentType.integer(1, 20))
								.executes(ctx -> undo(ctx, IntegerArgumentType.getInteger(ctx, "steps")))))
				.then(Commands.literal("status")
						.requires(src -> src.hasPermission(2))
						.executes(WtmCommands::status))
				.then(Commands.literal("checkpoint")
						.requires(src -> src.hasPermission(2))
						.executes(WtmCommands::checkpoint))
			.then(Commands.literal("quiet")
				.executes(WtmCommands::quiet))
			.then(Commands.literal("debug")
					.requires(src -> src.hasPermission(2))
					.executes(WtmCommands::debug))
				.then(Commands.literal("resetsteps")
						.requires(src -> src.hasPermission(2))
						.executes(WtmCommands::resetSteps))
				.then(Commands.literal("help")
						.executes(WtmCommands::help))
				.executes(WtmCommands::help)
		);
	}

	/**
	 * Caps the checkpoint radius at the undo limit. For example, a default of 4 and a maximum of 3
	 * gives 3, which is a 7x7 square of 49 chunks.
	 */
	private static int checkpointRadius() {
		return Math.min(
				WtmConfig.DEFAULT_RADIUS_CHUNKS.getAsInt(),
				WtmConfig.MAX_UNDO_RADIUS.getAsInt());
	}

	/**
	 * Checks run in this order: services missing, an undo already busy, then the queue result. A
	 * negative result is still treated as "already running" because another undo can start between
	 * the isBusy check and the queue call.
	 */
	private static int undo(CommandContext<CommandSourceStack> ctx, int steps) {
		UndoService service = ZenraVel.undoService();
		if (service == null) {
			ctx.getSource().sendFailure(Component.literal("World Time Machine is not ready"));
			return 0;
		}
		if (service.isBusy()) {
			ctx.getSource().sendFailure(Component.literal("WTM undo already running — wait for it to finish"));
			return 0;
		}

		// The center is the source's exact position, so command blocks and the console undo around
		// where they execute.
		ServerLevel level = ctx.getSource().getLevel();
		Vec3 center = ctx.getSource().getPosition();
		int queued = service.queueUndoAuto(level, BlockPos.containing(center), steps);
		if (queued < 0) {
			ctx.getSource().sendFailure(Component.literal("WTM undo already running"));
			return 0;
		}
		// Zero means nothing was journaled near the center within the session window, so the
		// command reports failure instead of starting an empty undo.
		if (queued == 0) {
			ctx.getSource().sendFailure(Component.literal(
					"Nothing to undo nearby (no journaled changes in the session window)."));
			return 0;
		}

		// Copied into a final local because the message supplier is a lambda, which also fixes the
		// value read at this moment.
		final int autoRadius = service.lastAutoRadius();
		ctx.getSource().sendSuccess(
				() -> Component.literal(String.format(
						"WTM undo started: %d chunk(s), auto-radius %d, last %d burst(s).",
						queued,
						autoRadius,
						steps)),
				true);
		// The queued chunk count becomes the command result, so command blocks and comparators see
		// how much work started.
		return queued;
	}

	private static int status(CommandContext<CommandSourceStack> ctx) {
		ChunkJournal journal = ZenraVel.journal();
		UndoService undo = ZenraVel.undoService();
		if (journal == null) {
			ctx.getSource().sendFailure(Component.literal("World Time Machine is not ready"));
			return 0;
		}

		// Converted to megabytes with floating division. For example, 5,242,880 bytes prints as
		// 5.00.
		long bytes = journal.approximateBytes();
		// A missing undo service is reported as not busy rather than failing, because status only
		// needs the journal.
		boolean busy = undo != null && undo.isBusy();
		ctx.getSource().sendSuccess(
				() -> Component.literal(String.format(
						"WTM status — enabled=%s window=%dm maxUndoRadius=%d chunksPerTick=%d disk=%.2f/%d MB chunks=%d diskFull=%s undoBusy=%s root=%s",
						WtmConfig.ENABLED.getAsBoolean(),
						WtmConfig.WINDOW_MINUTES.getAsInt(),
						WtmConfig.MAX_UNDO_RADIUS.getAsInt(),
						WtmConfig.CHUNKS_PER_TICK.getAsInt(),
						bytes / (1024.0 * 1024.0),
						WtmConfig.MAX_DISK_MB.getAsInt(),
						journal.countChunkFolders(),
						journal.isDiskFull(),
						busy,
						journal.getRoot())),
				false);
		return 1;
	}

	private static int checkpoint(CommandContext<CommandSourceStack> ctx) {
		DirtyChunkTracker tracker = ZenraVel.dirtyTracker();
		if (tracker == null) {
			ctx.getSource().sendFailure(Component.literal("World Time Machine is not ready"));
			return 0;
		}

		int radius = checkpointRadius();
		ServerLevel level = ctx.getSource().getLevel();
		ChunkPos origin;
		// A player's chunk is used directly, while other sources use the chunk that contains their
		// position.
		if (ctx.getSource().getEntity() instanceof ServerPlayer player) {
			origin = player.chunkPosition();
		} else {
			origin = new ChunkPos(BlockPos.containing(ctx.getSource().getPosition()));
		}

		int count = 0;
		// Covers a (2r+1) by (2r+1) square around the origin. With radius 2 that is 25 chunks, and
		// count includes every chunk passed to forceSnapshot.
		for (int x = origin.x - radius; x <= origin.x + radius; x++) {
			for (int z = origin.z - radius; z <= origin.z + radius; z++) {
				tracker.forceSnapshot(level, new ChunkPos(x, z));
				count++;
			}
		}

		// A final copy is needed for the lambda below because count is modified in the loop.
		final int chunkCount = count;
		ctx.getSource().sendSuccess(
				() -> Component.literal("Checkpoint saved for "
						+ chunkCount
						+ " chunk(s). Auto-journal already runs — use this before risky builds."),
				true);
		return count;
	}

	/** Toggles hiding the save chat line for this player. */
	private static int quiet(CommandContext<CommandSourceStack> ctx) {
		// Preferences are stored per player, so non-player sources are refused.
		if (ctx.getSource().getEntity() instanceof ServerPlayer player) {
			boolean hidden = PlayerPrefs.toggleHideSaveChat(player);
			if (hidden) {
				ctx.getSource().sendSuccess(
						() -> Component.translatable("zenravel.quiet.on"),
						false);
			} else {
				ctx.getSource().sendSuccess(
						() -> Component.translatable("zenravel.quiet.off"),
						false);
			}
			return 1;
		}
		ctx.getSource().sendFailure(Component.literal("Only players can toggle save chat"));
		return 0;
	}

	private static int debug(CommandContext<CommandSourceStack> ctx) {
		if (ctx.getSource().getEntity() instanceof ServerPlayer player) {
			boolean on = PlayerPrefs.toggleDebugMode(player);
			// The burst gap in seconds is passed into the "on" message so the player sees the
			// current setting.
			int gap = WtmConfig.UNDO_BURST_GAP_SECONDS.getAsInt();
			if (on) {
				ctx.getSource().sendSuccess(
						() -> Component.translatable("zenravel.debug.on", gap),
						false);
			} else {
				ctx.getSource().sendSuccess(
						() -> Component.translatable("zenravel.debug.off"),
						false);
			}
			return 1;
		}
		ctx.getSource().sendFailure(Component.literal("Only players can toggle debug"));
		return 0;
	}

	/** Resets the step counters and clears all journal data. */
	private static int resetSteps(CommandContext<CommandSourceStack> ctx) {
		DirtyChunkTracker tracker = ZenraVel.dirtyTracker();
		ChunkJournal journal = ZenraVel.journal();
		if (tracker == null || journal == null) {
			ctx.getSource().sendFailure(Component.literal("World Time Machine is not ready"));
			return 0;
		}
		// Reset is refused while an undo runs, since clearing the journal would remove data the
		// undo is still reading.
		if (ZenraVel.undoService() != null && ZenraVel.undoService().isBusy()) {
			ctx.getSource().sendFailure(Component.literal("Cannot reset while undo is running"));
			return 0;
		}
		// Waits at most 5000 ms on the journal before the step counters are reset and all journal
		// data is cleared, in that order.
		journal.awaitIo(5000L);
		tracker.resetSteps();
		journal.clearAll();
		ctx.getSource().sendSuccess(
				() -> Component.translatable("zenravel.resetsteps.done"),
				true);
		return 1;
	}

	private static int help(CommandContext<CommandSourceStack> ctx) {
		int gap = WtmConfig.UNDO_BURST_GAP_SECONDS.getAsInt();
		// Players get a network payload carrying the burst gap so their client opens the help
		// screen, and only a short confirmation goes to chat.
		if (ctx.getSource().getEntity() instanceof ServerPlayer player) {
			PacketDistributor.sendToPlayer(player, new OpenHelpPayload(gap));
			ctx.getSource().sendSuccess(
					() -> Component.translatable("zenravel.help.opened"),
					false);
			return 1;
		}
		// Other sources, such as the console, cannot show the help screen, so each help line is
		// sent to them as a translatable chat message, and the gap is filled into the steps and
		// second example lines.
		CommandSourceStack src = ctx.getSource();
		src.sendSuccess(() -> Component.translatable("zenravel.help.title"), false);
		src.sendSuccess(() -> Component.translatable("zenravel.help.what"), false);
		src.sendSuccess(() -> Component.translatable("zenravel.help.save"), false);
		src.sendSuccess(() -> Component.translatable("zenravel.help.steps", gap), false);
		src.sendSuccess(() -> Component.translatable("zenravel.help.ex1"), false);
		src.sendSuccess(() -> Component.translatable("zenravel.help.ex2", gap), false);
		src.sendSuccess(() -> Component.translatable("zenravel.help.ex3"), false);
		src.sendSuccess(() -> Component.translatable("zenravel.help.cmds"), false);
		src.sendSuccess(() -> Component.translatable("zenravel.help.cmd.undo"), false);
		src.sendSuccess(() -> Component.translatable("zenravel.help.cmd.undon"), false);
		src.sendSuccess(() -> Component.translatable("zenravel.help.cmd.checkpoint"), false);
		src.sendSuccess(() -> Component.translatable("zenravel.help.cmd.status"), false);
		src.sendSuccess(() -> Component.translatable("zenravel.help.cmd.quiet"), false);
		src.sendSuccess(() -> Component.translatable("zenravel.help.cmd.debug"), false);
		src.sendSuccess(() -> Component.translatable("zenravel.help.cmd.resetsteps"), false);
		src.sendSuccess(() -> Component.translatable("zenravel.help.cmd.help"), false);
		src.sendSuccess(() -> Component.translatable("zenravel.help.note"), false);
		return 1;
	}
}
