package com.jalsaza.command;

import com.mojang.brigadier.context.StringRange;
import com.mojang.brigadier.suggestion.Suggestions;

import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/*
 * Keeps the server roster private from ordinary players: /list (names and, with "uuids", the
 * UUIDs of everyone online) is refused for non-admins, with or without the "minecraft:" prefix,
 * and its arguments are not suggested to them. Admins (PermissionChecks) are never filtered.
 */
public final class CommandPrivacy {
    private static final Set<String> PRIVATE_ROOTS = Set.of("list");

    private CommandPrivacy() {
    }

    /** command is the chat command without its leading '/', as the client sends it. */
    public static boolean blocksCommand(ServerPlayer player, String command) {
        if (command == null || PermissionChecks.canUseAdminCommands(player)) {
            return false;
        }
        return PRIVATE_ROOTS.contains(root(command));
    }

    public static void sendBlockedMessage(ServerPlayer player) {
        player.sendSystemMessage(Component.literal("That command is private on this server.").withStyle(ChatFormatting.RED));
    }

    /**
     * Empty suggestions once a private root has been typed in full with a space after it; null in
     * every other case, so the server answers as usual.
     */
    public static Suggestions filteredSuggestions(ServerPlayer player, String input) {
        if (input == null) {
            return null;
        }
        String command = input.startsWith("/") ? input.substring(1) : input;
        if (command.indexOf(' ') < 0 || !blocksCommand(player, command)) {
            return null;
        }
        return new Suggestions(new StringRange(input.length(), input.length()), List.of());
    }

    private static String root(String command) {
        String trimmed = command.strip();
        if (trimmed.startsWith("/")) {
            trimmed = trimmed.substring(1);
        }
        String root = trimmed.split(" ", 2)[0].toLowerCase(Locale.ROOT);
        return root.startsWith("minecraft:") ? root.substring("minecraft:".length()) : root;
    }
}
