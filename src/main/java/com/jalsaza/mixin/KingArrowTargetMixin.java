/*
 * Redirects arrow and trident hits on a KingBodyPart to the part's owner. The original hit
 * location is kept, so damage and effects apply to the owner as one combat target.
 */
package com.jalsaza.mixin;

import com.jalsaza.finale.boss.KingBodyPart;

import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.entity.projectile.arrow.ThrownTrident;
import net.minecraft.world.phys.EntityHitResult;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Mixin({AbstractArrow.class, ThrownTrident.class})
public abstract class KingArrowTargetMixin {
    @ModifyVariable(method = "onHitEntity", at = @At("HEAD"), argsOnly = true)
    private EntityHitResult finale$kingCombatTarget(EntityHitResult hit) {
        // A part with no owner keeps the original hit, so that projectile strikes the part itself.
        return hit.getEntity() instanceof KingBodyPart part && part.owner() != null
                ? new EntityHitResult(part.owner(), hit.getLocation()) : hit;
    }
}
