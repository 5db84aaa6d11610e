package com.jalsaza.command;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;

/*
 * The one admin test behind every Thorium admin command, panel action and admin-only block or
 * item: a player must be on the server's operator list. A source without an entity (the server
 * console, a command block, a function) is trusted; a non-player entity is not.
 */
public final class PermissionChecks {
    private PermissionChecks() {
    }

    public static boolean canUseAdminCommands(CommandSourceStack source) {
        if (source == null) {
            return false;
        }
        ServerPlayer player = source.getPlayer();
        if (player != null) {
            return canUseAdminCommands(player);
        }
        return source.getEntity() == null;
    }

    public static boolean canUseAdminCommands(ServerPlayer player) {
        if (player == null || player.level().getServer() == null) {
            return false;
        }
        return player.level().getServer().getPlayerList().isOp(player.nameAndId());
    }
}
