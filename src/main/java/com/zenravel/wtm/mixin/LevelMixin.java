/*
 * Hooks the head of Level.setBlock so each call, before the world changes and whether or not it
 * succeeds, passes the level, position and new state to WorldChangeHooks.
 */
package com.zenravel.wtm.mixin;

import com.zenravel.wtm.journal.WorldChangeHooks;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Reports every block change to the journal before it lands. */
@Mixin(Level.class)
public abstract class LevelMixin {

    @Inject(method = "setBlock(Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/block/state/BlockState;II)Z", at = @At("HEAD"))
    private void zenravel$beforeSetBlock(BlockPos pos, BlockState state, int flags, int recursionLeft,
            CallbackInfoReturnable<Boolean> cir) {
        // The cast goes through Object because the mixin class is no Level at compile time.
        WorldChangeHooks.onBlockAboutToChange((Level) (Object) this, pos, state);
    }
}
