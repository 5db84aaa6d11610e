/*
 * Hooks the return of Level's entity-in-box query so that KingBodyPart.includeInQuery can add the
 * King's hitbox parts to the list vanilla found.
 */
package com.jalsaza.mixin;

import com.jalsaza.finale.boss.KingBodyPart;

import java.util.List;
import java.util.function.Predicate;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Entity searches also find the King's hitbox parts, which live in their own registry. */
@Mixin(Level.class)
public abstract class LevelKingPartsMixin {
    /**
     * The RETURN injection sees vanilla's finished list through cir.getReturnValue().
     */
    @Inject(
            method = "getEntities(Lnet/minecraft/world/entity/Entity;Lnet/minecraft/world/phys/AABB;Ljava/util/function/Predicate;)Ljava/util/List;",
            at = @At("RETURN"),
            cancellable = true
    )
    private void thoriumsmp$includeKingParts(Entity except, AABB area, Predicate<? super Entity> filter, CallbackInfoReturnable<List<Entity>> cir) {
        // The list returned by includeInQuery becomes the query's result, and the original
        // arguments are passed along so the same exclusion and filter can be applied.
        cir.setReturnValue(KingBodyPart.includeInQuery((Level) (Object) this, except, area, filter, cir.getReturnValue()));
    }
}
