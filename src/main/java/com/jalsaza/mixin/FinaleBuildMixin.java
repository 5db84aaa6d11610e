/*
 * Lets FinaleManager grant extra building rights: when a server player interacts with a block,
 * mayInteract returns true at once if allowsEventBuild approves that player, level and position.
 */
package com.jalsaza.mixin;

import com.jalsaza.finale.FinaleManager;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ServerLevel.class)
public abstract class FinaleBuildMixin {
    @Inject(method = "mayInteract", at = @At("HEAD"), cancellable = true)
    private void finale$allowParticipantBuilding(Entity entity, BlockPos pos, CallbackInfoReturnable<Boolean> ci) {
        ServerLevel level = (ServerLevel) (Object) this;
        // The hook only ever grants. When the check fails, or the entity is not a ServerPlayer,
        // vanilla mayInteract runs unchanged, so its own limits still apply.
        if (entity instanceof ServerPlayer player && FinaleManager.get(level.getServer()).allowsEventBuild(player, level, pos)) ci.setReturnValue(true);
    }
}
