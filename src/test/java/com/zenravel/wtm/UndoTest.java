/*
 * Sets up blocks, block entities and entities on the server thread, changes the world with typed
 * break, place, tp and explode lines, runs /wtm undo and checks the world read back through
 * Game.block and entity counts. The undo service works through queued chunks a few per tick, which
 * the chunk-per-tick and busy tests rely on.
 */
package com.zenravel.wtm;

import static com.zenravel.wtm.Game.block;
import static com.zenravel.wtm.Game.level;
import static com.zenravel.wtm.Game.onServer;
import static com.zenravel.wtm.Game.run;
import static com.zenravel.wtm.Game.set;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenravel.wtm.config.WtmConfig;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** /wtm undo and the restore behind it. */
class UndoTest {

    @BeforeEach
    void reset() {
        Game.reset();
    }

    private static long count(EntityType<?> type) {
        // Counts entities of one type in a box 128 blocks wide around the origin, from y -64 to
        // 320, on the server thread.
        return onServer(() -> level().getEntitiesOfClass(Entity.class, new AABB(-64, -64, -64, 64, 320, 64),
                e -> e.getType() == type).size()).longValue();
    }

    @Test
    void undoAfterBreakRestoresBlocksBlockEntitiesEntitiesAndPutsPlayersBack() {
        BlockPos chest = new BlockPos(2, 64, 2);
        onServer(() -> {
            level().setBlock(chest, Blocks.CHEST.defaultBlockState(), 3);
            CompoundTag data = new CompoundTag();
            data.putString("id", "minecraft:chest");
            data.putString("CustomName", "loot");
            // The chest with its named block entity, the pig and the TNT all exist before the
            // first break, so the snapshot taken for that break holds them.
            level().getChunk(0, 0).addAndRegisterBlockEntity(
                    BlockEntity.loadStatic(chest, Blocks.CHEST.defaultBlockState(), data, level().registryAccess()));
            for (EntityType<?> type : List.of(EntityType.PIG, EntityType.TNT)) {
                Entity entity = type.create(level());
                entity.moveTo(6.5, 64, 6.5, 0.0f, 0.0f);
                level().addFreshEntity(entity);
            }
            return null;
        });
        run("break 3 63 3", "break 2 64 2", "tp 5.2 70 5.7");
        onServer(() -> {
            // The pig is removed after the snapshot, so its return shows entities come back with
            // undo.
            level().getEntitiesOfClass(Entity.class, new AABB(0, 0, 0, 16, 100, 16), e -> e.getType() == EntityType.PIG)
                    .forEach(Entity::discard);
            return null;
        });
        assertEquals(0, count(EntityType.PIG));

        String out = run("/wtm undo");

        // Only chunk 0,0 was changed, so 1 of 1.
        assertTrue(out.contains("WTM undo done: restored 1/1 chunks"), out);
        assertEquals(Blocks.GRASS_BLOCK.defaultBlockState(), block(3, 63, 3));
        assertEquals(Blocks.CHEST.defaultBlockState(), block(2, 64, 2));
        assertEquals("loot", onServer(() -> level().getChunk(0, 0).getBlockEntities().get(chest)
                .saveWithFullMetadata(level().registryAccess()).getString("CustomName")));
        assertEquals(1, count(EntityType.PIG));
        // Only the pig comes back; no TNT entity is left after the undo.
        assertEquals(0, count(EntityType.TNT));
        // The player, at 5.2 70 5.7 when undo runs, ends at 5.5 70 5.5, the centre of the same
        // block column at the same height.
        assertEquals(new Vec3(5.5, 70, 5.5), Game.GAME.player.position());
    }

    @Test
    void undoTwoRewindsTwoBurstsWhereUndoRewindsOneAndTheRangeIsChecked() {
        for (int steps = 1; steps <= 2; steps++) {
            // Each pass resets first and uses its own z (9, then 10), so the second pass sees none
            // of the first pass's blocks.
            Game.reset();
            set(WtmConfig.UNDO_BURST_GAP_SECONDS, 2);
            int z = 8 + steps;
            run("break 3 63 " + z);
            // The 2.2 s waits exceed the 2 s burst gap, so the two breaks fall into separate
            // bursts.
            Game.sleep(2200);
            run("break 4 63 " + z);
            Game.sleep(2200);
            run(steps == 1 ? "/wtm undo" : "/wtm undo 2");
            // Undo 1 rewinds only the later burst, leaving 3 63 z as air; undo 2 rewinds both.
            assertEquals(steps == 2, !block(3, 63, z).isAir());
            assertFalse(block(4, 63, z).isAir());
        }
        // The step count is checked by the command parser, which caps it at 20.
        assertTrue(run("/wtm undo 25").contains("[failure] Integer must not be more than 20, found 25"));
    }

    @Test
    void undoWithNothingNearbyAnswersAndASecondUndoWhileOneRunsIsRefused() throws Exception {
        assertTrue(run("/wtm undo").contains("Nothing to undo nearby"));

        set(WtmConfig.CHUNKS_PER_TICK, 1);
        set(WtmConfig.DEFAULT_RADIUS_CHUNKS, 1);
        run("/wtm checkpoint");
        // GAME.run lets no extra tick pass, and at 1 chunk per tick the 9 checkpointed chunks keep
        // the first undo busy for the second.
        Game.GAME.run("/wtm undo");
        String out = run("/wtm undo");
        assertTrue(out.contains("[failure] WTM undo already running"), out);
        // Ticks until the undo ends so the next test's reset is not refused.
        while (ZenraVel.undoService().isBusy()) {
            run();
        }
    }

    @Test
    void blocksBlownByAnExplosionComeBackWithUndo() {
        run("explode 8 63 8 3");
        assertTrue(block(8, 63, 8).isAir());
        // Power 3 at 8 63 8 also clears 8 61 8, two blocks down.
        assertTrue(block(8, 61, 8).isAir());

        run("/wtm undo");

        assertEquals(Blocks.GRASS_BLOCK.defaultBlockState(), block(8, 63, 8));
        assertEquals(Blocks.DIRT.defaultBlockState(), block(8, 61, 8));
    }

    @Test
    void chunksPerTickSpreadsARestoreOverTicks() {
        set(WtmConfig.CHUNKS_PER_TICK, 2);
        set(WtmConfig.DEFAULT_RADIUS_CHUNKS, 1);
        run("/wtm checkpoint");
        // Running the loop in one server task ticks the undo service by hand, with no regular tick
        // in between.
        int ticks = onServer(() -> {
            int queued = ZenraVel.undoService().queueUndoAuto(level(), new BlockPos(0, 64, 0), 1);
            assertEquals(9, queued);
            int n = 0;
            while (ZenraVel.undoService().isBusy()) {
                ZenraVel.undoService().tick(Game.GAME.server);
                n++;
            }
            return n;
        });
        // 9 chunks at 2 per tick take ceil(9 / 2) = 5 ticks: 2, 2, 2, 2, 1.
        assertEquals(5, ticks);
        assertEquals(9, ZenraVel.undoService().lastResult().chunksRestored());
    }

    @Test
    void aSectionThatFailsToParseIsSkippedAndTheRestIsRestored() throws Exception {
        set(WtmConfig.DEFAULT_RADIUS_CHUNKS, 0);
        // Radius 0 limits the checkpoint to chunk 1,0, where x 19 lies; its step anchor holds the
        // blocks from before both breaks.
        run("tp 19.5 64 3.5", "/wtm checkpoint", "break 19 63 3", "break 19 -60 3");
        ZenraVel.journal().awaitIo(5000L);
        Path anchor;
        try (Stream<Path> files = Files.list(Game.chunkDir(new ChunkPos(1, 0)))) {
            // The checkpoint's anchor is taken as the first step file listed.
            anchor = files.filter(f -> f.toString().endsWith(".step.nbt.gz")).findFirst().orElseThrow();
        }
        CompoundTag tag;
        try (DataInputStream in = new DataInputStream(new GZIPInputStream(Files.newInputStream(anchor)))) {
            tag = NbtIo.read(in, NbtAccounter.unlimitedHeap());
        }
        ListTag sections = tag.getList("sections", Tag.TAG_COMPOUND);
        for (int i = 0; i < sections.size(); i++) {
            // Section Y=3 covers y 48 to 63, so it holds 19 63 3; y -60 lies in section -4.
            if (sections.getCompound(i).getByte("Y") == 3) {
                // A one-long data array makes that section fail to parse when undo reads it.
                sections.getCompound(i).getCompound("block_states").putLongArray("data", new long[] {7});
            }
        }
        try (DataOutputStream out = new DataOutputStream(new GZIPOutputStream(Files.newOutputStream(anchor)))) {
            NbtIo.write(tag, out);
        }

        String out = run("/wtm undo");

        assertTrue(out.contains("Failed applying section Y=3"), out);
        assertTrue(block(19, 63, 3).isAir());
        // The failed section leaves 19 63 3 broken, while section -4 is restored.
        assertEquals(Blocks.STONE.defaultBlockState(), block(19, -60, 3));
    }
}
