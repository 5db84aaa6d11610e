/*
 * Runs at the start of every server tick of projectiles, area effect clouds and primed TNT. The
 * opening controller may cancel the tick first. Projectiles from inventory-locked owners are
 * tagged, and that tag is what FinaleArrowMixin uses to block pickup. Tagged projectiles, and
 * ender pearls thrown by participating non-admins during ASCENSION, are removed.
 */
package com.jalsaza.mixin;

import com.jalsaza.finale.FinaleManager;
import com.jalsaza.finale.FinaleState;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.AreaEffectCloud;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.item.PrimedTnt;
import net.minecraft.world.entity.projectile.Projectile;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin({Projectile.class, AreaEffectCloud.class, PrimedTnt.class})
public abstract class FinaleProjectileMixin {
    @Inject(method = "tick", at = @At("HEAD"), cancellable = true)
    private void finale$trackProtectedAmmunition(CallbackInfo ci) {
        Entity entity = (Entity) (Object) this;
        // Client-side entities are skipped, because FinaleManager is looked up through the server.
        if (!(entity.level() instanceof ServerLevel level)) return;
        FinaleManager manager = FinaleManager.get(level.getServer());
        // A true result skips the whole tick, and none of the checks below run for that entity.
        if (manager.opening().cancelCombatEntity(entity)) {
            ci.cancel();
            return;
        }
        if ((Object) this instanceof Projectile projectile) {
            if (manager.data().state == FinaleState.ASCENSION && projectile.getType() == EntityTypes.ENDER_PEARL
                    && projectile.getOwner() instanceof ServerPlayer owner && manager.participating(owner) && !manager.admin(owner)) {
                projectile.discard();
                ci.cancel();
                return;
            }
            // Once added, the tag stays even if the owner is later unlocked.
            if (projectile.getOwner() instanceof ServerPlayer owner && manager.inventoryLocked(owner)) {
                projectile.addTag("thorium_finale_protected");
            }
            // Relies on FinaleState declaration order: every state from DOMAIN_RESTOCK onward,
            // plus NOT_STARTED, removes leftover protected projectiles.
            if (projectile.entityTags().contains("thorium_finale_protected")
                    && (manager.data().state.ordinal() >= FinaleState.DOMAIN_RESTOCK.ordinal()
                    || manager.data().state == FinaleState.NOT_STARTED)) {
                projectile.discard();
                ci.cancel();
            }
        }
    }
}
