/*
 * Runs a chain of checks at the start of every dropped item tick, before vanilla ticking. Stadium
 * match items and removed survival weapons are discarded at once, then DiamondProgressionGuard may
 * act on the item, then Champion Blade void recovery runs. Any step that removes or handles the
 * item cancels the rest of that tick.
 */
package com.jalsaza.mixin;

import com.jalsaza.balance.DiamondProgressionGuard;
import com.jalsaza.balance.VanillaBalanceTweaks;
import com.jalsaza.item.ChampionBladeManager;
import com.jalsaza.stadium.StadiumManager;

import net.minecraft.world.entity.item.ItemEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ItemEntity.class)
public abstract class ItemEntityMixin {
	@Inject(method = "tick", at = @At("HEAD"), cancellable = true)
	private void thoriumsmp$recoverChampionBlade(CallbackInfo callback) {
		ItemEntity item = (ItemEntity) (Object) this;
		if (StadiumManager.shouldDiscardMatchItem(item)) {
			item.discard();
			callback.cancel();
			return;
		}
		if (VanillaBalanceTweaks.isRemovedSurvivalWeapon(item.getItem())) {
			item.discard();
			callback.cancel();
			return;
		}
		DiamondProgressionGuard.tickDroppedItem(item);
		// tickDroppedItem may remove the item, so the vanilla tick and recovery are skipped for an
		// item already gone.
		if (item.isRemoved()) {
			callback.cancel();
			return;
		}
		// A true result means recovery handled the item, so this tick's vanilla movement does not
		// run.
		if (ChampionBladeManager.recoverFromVoid(item)) {
			callback.cancel();
		}
	}
}
