/*
 * Sends a player's melee attack on a KingBodyPart to the part's owner instead; parts with a null
 * owner are attacked directly.
 */
package com.jalsaza.mixin;

import com.jalsaza.finale.boss.KingBodyPart;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Mixin(Player.class)
public abstract class KingMeleeTargetMixin {
    @ModifyVariable(method = "attack", at = @At("HEAD"), argsOnly = true)
    private Entity finale$kingCombatTarget(Entity target) {
        return target instanceof KingBodyPart part && part.owner() != null
                ? part.owner() : target;
    }
}
