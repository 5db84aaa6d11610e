/*
 * Registers a Fabric use-item listener that blocks server-side use of frost armour while the
 * armour-use feature is off.
 */
package com.jalsaza.admin;

import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public final class FrostContentGuard {
    private static boolean initialized;

    private FrostContentGuard() {
    }

    /**
     * The static flag turns repeat calls into no-ops, so the listener is registered only once.
     */
    public static void initialize() {
        if (initialized) {
            return;
        }
        initialized = true;
        UseItemCallback.EVENT.register(FrostContentGuard::onUseItem);
    }

    private static InteractionResult onUseItem(Player player, Level level, InteractionHand hand) {
        // Client-side players are not ServerPlayer and get PASS; FAIL stops the use, while PASS
        // leaves it to other listeners and normal handling.
        if (player instanceof ServerPlayer serverPlayer && !FeatureGates.frostAllowed(serverPlayer, player.getItemInHand(hand))) {
            return InteractionResult.FAIL;
        }
        return InteractionResult.PASS;
    }
}
