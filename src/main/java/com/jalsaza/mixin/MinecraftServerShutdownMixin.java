/*
 * Calls CombatTagManager.serverStopping with this server at the head of stopServer, so it runs
 * before any of the vanilla shutdown steps in that method.
 */
package com.jalsaza.mixin;

import com.jalsaza.admin.CombatTagManager;

import net.minecraft.server.MinecraftServer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(MinecraftServer.class)
public abstract class MinecraftServerShutdownMixin {
	@Inject(method = "stopServer", at = @At("HEAD"))
	private void thoriumsmp$markCombatLogoutSafeShutdown(CallbackInfo callback) {
		CombatTagManager.serverStopping((MinecraftServer) (Object) this);
	}
}
