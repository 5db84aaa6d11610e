/*
 * Intercepts Level's four-argument setBlock before vanilla runs. The Stronghold check can veto the
 * change; only a change that passes is reported to StadiumManager.
 */
package com.jalsaza.mixin;

import com.jalsaza.stadium.StadiumManager;
import com.jalsaza.stronghold.StrongholdManager;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Every block change passes the Stronghold protection first, then the stadium records it for cleanup. */
@Mixin(Level.class)
public abstract class LevelBlockChangeMixin {
    @Inject(
            method = "setBlock(Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/block/state/BlockState;II)Z",
            at = @At("HEAD"),
            cancellable = true
    )
    private void thoriumsmp$guardBlockChange(BlockPos pos, BlockState state, int flags, int recursionLeft, CallbackInfoReturnable<Boolean> cir) {
        Level level = (Level) (Object) this;
        // Returning false before vanilla runs leaves the block unchanged and tells the caller the
        // change failed.
        if (!StrongholdManager.maySetBlock(level, pos)) {
            cir.setReturnValue(false);
            return;
        }
        // Runs only after the guard passes, so refused changes are never reported to the stadium.
        StadiumManager.beforeBlockChange(level, pos, state);
    }
}
