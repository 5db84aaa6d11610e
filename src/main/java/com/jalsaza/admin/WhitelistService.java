/*
 * Reads and changes the server's whitelist, and applies bans to whitelisted players. createPayload
 * builds a snapshot sorted by name, with an online flag and a last-seen time for each player.
 * addPlayer checks the name, then resolves it from the name cache or through an off-thread profile
 * lookup, and reports an AddResult through a callback. removePlayer and banPlayer look up
 * whitelist entries by name, ignoring case. removeInactive drops offline players whose player data
 * file was last modified more than 12 days ago. getLastSeen supplies the times for both the
 * payload and the cleanup.
 */
package com.jalsaza.admin;

import com.jalsaza.network.payload.WhitelistS2CPayload;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.NameAndId;
import net.minecraft.server.players.UserBanListEntry;
import net.minecraft.server.players.UserWhiteList;
import net.minecraft.server.players.UserWhiteListEntry;
import net.minecraft.world.level.storage.LevelResource;

/** Whitelist operations: exact add, target removal, bans and 12-day inactive cleanup. */
public final class WhitelistService {
    /**
     * 12 days is 12 × 86,400,000 = 1,036,800,000 milliseconds.
     */
    private static final long INACTIVE_MILLIS = Duration.ofDays(12).toMillis();
    /**
     * Accepts 1 to 16 letters, digits or underscores in total. Empty names, spaces, hyphens and
     * 17-character names fail before any lookup is made.
     */
    private static final Pattern VALID_PLAYER_NAME = Pattern.compile("[A-Za-z0-9_]{1,16}");

    private WhitelistService() {}

    /**
     * Skips entries with no user. A player counts as online when the player list finds them by
     * UUID. Sorting uses String.CASE_INSENSITIVE_ORDER, so "alex" comes before "Bob". removedCount
     * and feedback are passed through unchanged.
     */
    public static WhitelistS2CPayload createPayload(MinecraftServer server, int removedCount, String feedback) {
        List<WhitelistS2CPayload.Entry> entries = new ArrayList<>();
        for (UserWhiteListEntry entry : server.getPlayerList().getWhiteList().getEntries()) {
            NameAndId player = entry.getUser();
            if (player == null) continue;
            boolean online = server.getPlayerList().getPlayer(player.id()) != null;
            entries.add(new WhitelistS2CPayload.Entry(player.name(), getLastSeen(server, player), online));
        }
        entries.sort(Comparator.comparing(WhitelistS2CPayload.Entry::name, String.CASE_INSENSITIVE_ORDER));
        return new WhitelistS2CPayload(entries, removedCount, feedback);
    }

    public static void addPlayer(MinecraftServer server, String name, Consumer<AddResult> callback) {
        if (!VALID_PLAYER_NAME.matcher(name).matches()) {
            callback.accept(AddResult.INVALID_NAME);
            return;
        }
        // On a cache hit the whitelist is changed and the callback runs synchronously, before
        // addPlayer returns.
        Optional<NameAndId> cached =
                server.services().nameToIdCache().get(name);
        if (cached.isPresent()) {
            callback.accept(addResolvedPlayer(server, cached.get()));
            return;
        }

        // Unknown names are resolved off-thread, then handled back on the server thread
        CompletableFuture
                .supplyAsync(() -> server.services().profileResolver().fetchByName(name)
                        .map(NameAndId::new))
                .whenComplete((resolved, error) -> server.execute(() -> {
                    // error is checked first because resolved is null when the lookup threw. A
                    // failed or empty lookup reports NOT_FOUND. A successful one is stored in the
                    // name cache, so the next add of that name takes the synchronous path.
                    if (error == null && !resolved.isEmpty()) {
                        var player = resolved.get();
                        server.services().nameToIdCache().add(player);
                        callback.accept(addResolvedPlayer(server, player));
                    } else {
                        callback.accept(AddResult.NOT_FOUND);
                    }
                }));
    }

    /**
     * Removes only the first entry whose name matches, ignoring case, and returns what
     * whitelist.remove reports. A name that is not on the whitelist gives false.
     */
    public static boolean removePlayer(MinecraftServer server, String name) {
        UserWhiteList whitelist = server.getPlayerList().getWhiteList();
        for (UserWhiteListEntry entry : List.copyOf(whitelist.getEntries())) {
            NameAndId player = entry.getUser();
            if (player != null && player.name().equalsIgnoreCase(name)) {
                return whitelist.remove(player);
            }
        }
        return false;
    }

    /**
     * Only whitelisted names can be banned here; any other name returns false. An already-banned
     * player also returns false. Connections with the player's UUID are dropped only when the ban
     * list reports that the entry was added.
     */
    public static boolean banPlayer(MinecraftServer server, String name, String adminName) {
        for (UserWhiteListEntry entry : server.getPlayerList().getWhiteList().getEntries()) {
            NameAndId player = entry.getUser();
            if (player != null && player.name().equalsIgnoreCase(name)) {
                if (server.getPlayerList().getBans().isBanned(player)) return false;
                boolean added = server.getPlayerList().getBans().add(new UserBanListEntry(
                        player, new Date(), adminName, null,
                        "Banned through the Thorium Nexus admin panel"));
                if (added) server.getPlayerList().disconnectAllPlayersWithProfile(player.id());
                return added;
            }
        }
        return false;
    }

    /**
     * Works in two passes, collecting first and removing afterwards, so the whitelist is never
     * changed during iteration. Online players are skipped. A last-seen value of -1 (no data file
     * or a read error) is kept, so players who have never joined are not purged. Example: a file
     * modified 13 days ago falls at or before the cutoff and is removed, while one from 11 days
     * ago stays. Exactly 12 days counts as inactive.
     */
    public static int removeInactive(MinecraftServer server) {
        long cutoff = System.currentTimeMillis() - INACTIVE_MILLIS;
        UserWhiteList whitelist = server.getPlayerList().getWhiteList();
        List<NameAndId> removals = new ArrayList<>();
        for (UserWhiteListEntry entry : List.copyOf(whitelist.getEntries())) {
            NameAndId player = entry.getUser();
            if (player == null || server.getPlayerList().getPlayer(player.id()) != null) continue;
            long lastSeen = getLastSeen(server, player);
            if (lastSeen > 0 && lastSeen <= cutoff) removals.add(player);
        }

        int removed = 0;
        // Counts only removals that the whitelist reports as successful, so the returned number
        // can be lower than the number of players collected.
        for (var player : removals) if (whitelist.remove(player)) removed++;
        return removed;
    }

    /**
     * An online player is reported as seen now. Otherwise the modification time of the <uuid>.dat
     * file in the player data directory stands in for the last visit. A missing or unreadable file
     * gives -1.
     */
    private static long getLastSeen(MinecraftServer server, NameAndId player) {
        ServerPlayer onlinePlayer = server.getPlayerList().getPlayer(player.id());
        if (onlinePlayer != null) return System.currentTimeMillis();
        Path playerData = server.getWorldPath(LevelResource.PLAYER_DATA_DIR)
                .resolve(player.id() + ".dat");
        try {
            return Files.getLastModifiedTime(playerData).toMillis();
        } catch (NoSuchFileException exception) {
            return -1L;
        } catch (IOException exception) {
            return -1L;
        }
    }

    /**
     * Checks for an existing entry first, so re-adding a player returns ALREADY_WHITELISTED rather
     * than going through add. An add that reports failure is mapped to NOT_FOUND.
     */
    private static AddResult addResolvedPlayer(MinecraftServer server,
                                               NameAndId player) {
        UserWhiteList whitelist = server.getPlayerList().getWhiteList();
        if (whitelist.isWhiteListed(player)) return AddResult.ALREADY_WHITELISTED;
        return whitelist.add(new UserWhiteListEntry(player))
                ? AddResult.ADDED : AddResult.NOT_FOUND;
    }

    public enum AddResult {
        ADDED,
        ALREADY_WHITELISTED,
        INVALID_NAME,
        NOT_FOUND
    }
}
