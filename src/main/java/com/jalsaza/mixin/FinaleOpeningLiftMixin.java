/*
 * Adds a synced per-player opening-lift flag and the OpeningLiftAccess methods to read and set it.
 * While the flag is on, the player has no physics or gravity, and every travel call discards
 * movement input.
 */
package com.jalsaza.mixin;

import com.jalsaza.finale.OpeningLiftAccess;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Player.class)
public abstract class FinaleOpeningLiftMixin implements OpeningLiftAccess {
    /**
     * Registered through SynchedEntityData on Player, so the flag's value is sent to clients as
     * well as stored on the server.
     */
    @Unique private static final EntityDataAccessor<Boolean> FINALE_OPENING_LIFT =
            SynchedEntityData.defineId(Player.class, EntityDataSerializers.BOOLEAN);

    @Inject(method = "defineSynchedData", at = @At("RETURN"))
    private void finale$defineOpeningLift(SynchedEntityData.Builder builder, CallbackInfo callback) {
        // Defaults to false, so a new player is never lifted until finaleOpeningLift(true) is
        // called.
        builder.define(FINALE_OPENING_LIFT, false);
    }

    @Override
    public boolean finaleOpeningLift() {
        return ((Player) (Object) this).getEntityData().get(FINALE_OPENING_LIFT);
    }

    @Override
    public void finaleOpeningLift(boolean active) {
        Player player = (Player) (Object) this;
        player.getEntityData().set(FINALE_OPENING_LIFT, active);
        // Turning the lift off keeps noPhysics on for spectators, who need it to pass through
        // blocks.
        player.noPhysics = active || player.isSpectator();
        player.setNoGravity(active);
        player.resetFallDistance();
    }

    @ModifyVariable(method = "travel", at = @At("HEAD"), argsOnly = true)
    private Vec3 finale$controlledOpeningMovement(Vec3 input) {
        // Reapplies the lift flags on every travel call rather than relying on the setter alone;
        // zero input means the player cannot steer or walk while lifted.
        if (!finaleOpeningLift()) return input;
        Player player = (Player) (Object) this;
        player.noPhysics = true;
        player.setNoGravity(true);
        player.setOnGround(false);
        player.stopFallFlying();
        player.resetFallDistance();
        return Vec3.ZERO;
    }
}
