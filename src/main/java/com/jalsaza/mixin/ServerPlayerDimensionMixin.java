/*
 * Stops players from changing dimension when the End fight or the admin Nether and End switches
 * forbid it. Portal travel and direct teleports both go through one shared check. A blocked portal
 * teleport reports the player itself as the result, and a blocked direct teleport reports false.
 * Moves within the same dimension are never blocked here.
 */
package com.jalsaza.mixin;

import com.jalsaza.admin.AdminState;
import com.jalsaza.endfight.EndFightManager;

import java.util.Set;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.portal.TeleportTransition;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ServerPlayer.class)
public abstract class ServerPlayerDimensionMixin {
    @Inject(
            method = "teleport(Lnet/minecraft/world/level/portal/TeleportTransition;)Lnet/minecraft/server/level/ServerPlayer;",
            at = @At("HEAD"),
            cancellable = true
    )
    private void thoriumsmp$guardPortalTeleport(TeleportTransition transition, CallbackInfoReturnable<ServerPlayer> cir) {
        ServerPlayer player = (ServerPlayer) (Object) this;
        if (thoriumsmp$blockEntry(player, transition.newLevel())) {
            // Returning the same player, not a new one, tells the caller that no dimension change
            // took place.
            cir.setReturnValue(player);
        }
    }

    @Inject(
            method = "teleportTo(Lnet/minecraft/server/level/ServerLevel;DDDLjava/util/Set;FFZ)Z",
            at = @At("HEAD"),
            cancellable = true
    )
    private void thoriumsmp$guardDirectTeleport(
            ServerLevel levelDestination,
            double x,
            double y,
            double z,
            Set<?> relativeMovements,
            float yRot,
            float xRot,
            boolean dismount,
            CallbackInfoReturnable<Boolean> cir
    ) {
        ServerPlayer player = (ServerPlayer) (Object) this;
        if (thoriumsmp$blockEntry(player, levelDestination)) {
            // False is the direct teleport's failure result, so callers see the teleport as not
            // done.
            cir.setReturnValue(false);
        }
    }

    private static boolean thoriumsmp$blockEntry(ServerPlayer player, ServerLevel destination) {
        // Same-dimension moves skip every check below, so admin switches never affect teleports
        // within the Nether or the End.
        if (player.level().dimension().equals(destination.dimension())) {
            return false;
        }
        // The End-fight rule is checked first. When it blocks, this method sets no portal cooldown
        // and sends no admin message.
        if (EndFightManager.get(player.level().getServer()).blocksEndEntry(player, destination)) {
            return true;
        }
        AdminState state = AdminState.get(player.level().getServer());
        boolean blockedNether = destination.dimension().equals(Level.NETHER) && !state.isNetherAccessEnabled();
        boolean blockedEnd = destination.dimension().equals(Level.END) && !state.isEndAccessEnabled();
        if (!blockedNether && !blockedEnd) {
            return false;
        }
        // The cooldown keeps a player standing in the portal from retriggering the blocked
        // teleport and the message over and over.
        player.setPortalCooldown();
        // When the Nether is the destination, blockedEnd is false, so the ternary picks the right
        // key; the End key is used only when the Nether flag is false.
        player.sendSystemMessage(Component.translatable(blockedNether
                ? "message.thoriumsmp.admin.nether_disabled"
                : "message.thoriumsmp.admin.end_disabled"));
        return true;
    }
}
