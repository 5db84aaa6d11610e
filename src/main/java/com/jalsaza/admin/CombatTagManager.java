/*
 * Tracks PvP combat state in static maps whose values are absolute server tick counts: each
 * player's tag expiry, each player's team-storage lock expiry, links between opponents, and totem
 * uses per fight. The server start and stop hooks clear everything. Hits between players feed
 * tagPlayers and markTotemFight, tick() drops expired entries, and handleDisconnect kills a player
 * who leaves while still tagged unless the disconnect was caused by the server. Tagging a player
 * closes the store, sell and team storage menus, applies glowing, starts the store combat
 * cooldown, and pushes a status payload to clients that accept it.
 */
package com.jalsaza.admin;

import com.jalsaza.ThoriumSMP;
import com.jalsaza.config.ThoriumConfig;
import com.jalsaza.economy.ThoriumEconomyManager;
import com.jalsaza.economy.ThoriumSellMenu;
import com.jalsaza.economy.ThoriumStoreMenu;
import com.jalsaza.network.payload.CombatStatusS2CPayload;
import com.jalsaza.team.TeamStorageMenu;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.ChatFormatting;
import net.minecraft.network.DisconnectionDetails;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;

public final class CombatTagManager {
    public static final int COMBAT_SECONDS = 120;
    public static final int TEAM_STORAGE_DELAY_SECONDS = 60;
    public static final int MAX_TOTEMS_PER_FIGHT = 2;

    /**
     * Converts at 20 ticks per second: 120 s becomes 2400 ticks, and the storage delay of 60 s
     * becomes 1200 ticks.
     */
    private static final int COMBAT_TICKS = COMBAT_SECONDS * 20;
    private static final int TEAM_STORAGE_DELAY_TICKS = TEAM_STORAGE_DELAY_SECONDS * 20;
    /**
     * An entry whose tick is at or below the current tick counts as expired even before tick()
     * removes it.
     */
    private static final Map<UUID, Integer> TAG_EXPIRY_TICKS = new HashMap<>();
    private static final Map<UUID, Integer> STORAGE_LOCK_EXPIRY_TICKS = new HashMap<>();
    /**
     * Keyed by an order-independent pair, so attacker/victim and victim/attacker share one entry.
     */
    private static final Map<CombatPair, Integer> OPPONENT_EXPIRY_TICKS = new HashMap<>();
    /**
     * Stadium fights store Integer.MAX_VALUE as the expiry, which no tick comparison here ever
     * treats as expired.
     */
    private static final Map<UUID, TotemFightState> TOTEM_FIGHTS = new HashMap<>();
    /**
     * Lets stop hooks and disconnects that come from a server instance other than the current one
     * be ignored or treated as server-caused.
     */
    private static MinecraftServer activeServer;
    private static boolean serverStopping;

    private CombatTagManager() {
    }

    public static void serverStarting(MinecraftServer server) {
        activeServer = server;
        serverStopping = false;
        clearAll(server);
    }

    public static void serverStopping(MinecraftServer server) {
        // A null activeServer also counts as a match, so stopping still clears state when no start
        // hook was recorded.
        if (activeServer == null || activeServer == server) {
            serverStopping = true;
            clearAll(server);
        }
    }

    public static void tagPlayers(ServerPlayer attacker, ServerPlayer victim) {
        if (attacker == victim) {
            return;
        }

        MinecraftServer server = victim.level().getServer();
        if (!AdminState.get(server).isEnabled(ServerFeature.COMBAT_TAGGING)) {
            return;
        }

        // Both fighters get the same expiry; a hit at tick 1000 tags both until tick 3400. The
        // pair link uses merge with max, so an existing later expiry is never shortened.
        int expiry = server.getTickCount() + COMBAT_TICKS;
        tag(attacker, expiry);
        tag(victim, expiry);
        OPPONENT_EXPIRY_TICKS.merge(CombatPair.of(attacker.getUUID(), victim.getUUID()), expiry, Math::max);
    }

    public static void markTotemFight(ServerPlayer attacker, ServerPlayer victim) {
        if (attacker == victim) {
            return;
        }

        // Unlike tagPlayers, this does not check the combat-tagging feature, so totem tracking
        // runs even when tagging is disabled.
        int now = victim.level().getServer().getTickCount();
        int expiry = now + COMBAT_TICKS;
        refreshTotemFight(attacker.getUUID(), now, expiry);
        refreshTotemFight(victim.getUUID(), now, expiry);
    }

    public static void beginStadiumTotemFight(ServerPlayer player) {
        // Starts a fresh count of zero that never expires by time; only clear, handleDisconnect,
        // resetPlayerData or clearAll remove it.
        TOTEM_FIGHTS.put(player.getUUID(), new TotemFightState(0, Integer.MAX_VALUE));
    }

    /**
     * Blocks the totem only when an active fight already has two uses. Damage that has no fight
     * state and does not come from another player is always allowed.
     */
    public static boolean canUseCombatTotem(ServerPlayer player, DamageSource source) {
        TotemFightState state = activeTotemFight(player);
        boolean fromPlayer = source.getEntity() instanceof ServerPlayer attacker && attacker != player;
        if (state == null && !fromPlayer) {
            return true;
        }
        if (state != null && state.uses >= MAX_TOTEMS_PER_FIGHT) {
            player.sendSystemMessage(Component.literal("Totem limit reached: 2 per fight.").withStyle(ChatFormatting.RED), true);
            return false;
        }
        return true;
    }

    /**
     * Counts a use only inside an active fight or for damage from another player. A stadium fight
     * keeps its endless expiry; any other fight restarts its 2400-tick window from now. The first
     * use with no state gives 1 and a gold message, and the next gives 2 and a red message.
     */
    public static void recordCombatTotemUse(ServerPlayer player, DamageSource source) {
        TotemFightState state = activeTotemFight(player);
        boolean fromPlayer = source.getEntity() instanceof ServerPlayer attacker && attacker != player;
        if (state == null && !fromPlayer) {
            return;
        }

        int now = player.level().getServer().getTickCount();
        int uses = (state == null ? 0 : state.uses) + 1;
        int expiry = state != null && state.expiryTick == Integer.MAX_VALUE ? Integer.MAX_VALUE : now + COMBAT_TICKS;
        TOTEM_FIGHTS.put(player.getUUID(), new TotemFightState(uses, expiry));
        String message = uses >= MAX_TOTEMS_PER_FIGHT
                ? "Totem 2/2 used. Next lethal hit kills you."
                : "Totem 1 of 2 used in this fight.";
        player.sendSystemMessage(Component.literal(message).withStyle(uses >= MAX_TOTEMS_PER_FIGHT ? ChatFormatting.RED : ChatFormatting.GOLD), true);
    }

    public static void tick(MinecraftServer server) {
        int now = server.getTickCount();
        // Totem fights expire here whether or not the tagging feature is on.
        TOTEM_FIGHTS.entrySet().removeIf(entry -> entry.getValue().expiryTick <= now);
        if (!AdminState.get(server).isEnabled(ServerFeature.COMBAT_TAGGING)) {
            // When tagging is disabled, clients get one cleared status and the maps are emptied;
            // the isEmpty guard keeps this from repeating every tick.
            if (!TAG_EXPIRY_TICKS.isEmpty() || !STORAGE_LOCK_EXPIRY_TICKS.isEmpty() || !OPPONENT_EXPIRY_TICKS.isEmpty()) {
                for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                    sendStatus(player, false, 0);
                }
                TAG_EXPIRY_TICKS.clear();
                STORAGE_LOCK_EXPIRY_TICKS.clear();
                OPPONENT_EXPIRY_TICKS.clear();
            }
            return;
        }

        // An explicit iterator allows removal during the loop. Players who are no longer online
        // are dropped without a message.
        Iterator<Map.Entry<UUID, Integer>> iterator = TAG_EXPIRY_TICKS.entrySet().iterator();

        while (iterator.hasNext()) {
            Map.Entry<UUID, Integer> entry = iterator.next();
            if (entry.getValue() <= now) {
                iterator.remove();
                ServerPlayer player = server.getPlayerList().getPlayer(entry.getKey());
                if (player != null) {
                    sendStatus(player, false, 0);
                    player.sendSystemMessage(Component.translatable("message.thoriumsmp.combat.ended"), true);
                }
            }
        }
        STORAGE_LOCK_EXPIRY_TICKS.entrySet().removeIf(entry -> entry.getValue() <= now);
        OPPONENT_EXPIRY_TICKS.entrySet().removeIf(entry -> entry.getValue() <= now);
    }

    /**
     * Removes totem and opponent state for anyone. A player who was actually tagged also gets a 60
     * s storage lock counted from now, the configured store cooldown and a cleared status, so
     * ending a tag early does not skip those cooldowns.
     */
    public static void clear(ServerPlayer player) {
        TOTEM_FIGHTS.remove(player.getUUID());
        removeOpponentLinks(player.getUUID());
        if (TAG_EXPIRY_TICKS.remove(player.getUUID()) != null) {
            lockTeamStorage(player, player.level().getServer().getTickCount() + TEAM_STORAGE_DELAY_TICKS);
            ThoriumEconomyManager.get(player.level().getServer()).markStoreCombat(
                    player,
                    ThoriumConfig.storePostCombatCooldownSeconds()
            );
            sendStatus(player, false, 0);
        }
    }

    public static boolean isTagged(ServerPlayer player) {
        if (!AdminState.get(player.level().getServer()).isEnabled(ServerFeature.COMBAT_TAGGING)) {
            return false;
        }
        // The 2400-tick tag reads as tagged until remainingTicks reaches zero.
        return remainingTicks(player) > 0;
    }

    public static boolean areCombatOpponents(ServerPlayer first, ServerPlayer second) {
        // Players on different server instances are never opponents.
        if (first == second || first.level().getServer() != second.level().getServer()) {
            return false;
        }
        MinecraftServer server = first.level().getServer();
        if (!AdminState.get(server).isEnabled(ServerFeature.COMBAT_TAGGING)) {
            return false;
        }
        Integer expiry = OPPONENT_EXPIRY_TICKS.get(CombatPair.of(first.getUUID(), second.getUUID()));
        return expiry != null && expiry > server.getTickCount();
    }

    public static int remainingSeconds(ServerPlayer player) {
        int remainingTicks = remainingTicks(player);
        // Rounds up to whole seconds: 21 ticks gives (21+19)/20 = 2, and 1 tick gives 1.
        return remainingTicks <= 0 ? 0 : Math.max(1, (remainingTicks + 19) / 20);
    }

    public static int teamStorageLockSeconds(ServerPlayer player) {
        MinecraftServer server = player.level().getServer();
        if (!AdminState.get(server).isEnabled(ServerFeature.COMBAT_TAGGING)) {
            return 0;
        }
        Integer expiry = STORAGE_LOCK_EXPIRY_TICKS.get(player.getUUID());
        if (expiry == null || expiry <= server.getTickCount()) {
            return 0;
        }
        // Uses the same round-up as remainingSeconds, but for the storage lock, which outlasts the
        // tag.
        return Math.max(1, (expiry - server.getTickCount() + 19) / 20);
    }

    public static void handleDisconnect(ServerPlayer player, DisconnectionDetails details) {
        MinecraftServer server = player.level().getServer();
        // Totem and opponent state are dropped on every disconnect, and each branch below also
        // removes the tag, so no tag survives a logout.
        TOTEM_FIGHTS.remove(player.getUUID());
        removeOpponentLinks(player.getUUID());

        if (safeServerSideDisconnect(server, details)) {
            TAG_EXPIRY_TICKS.remove(player.getUUID());
            return;
        }

        if (!AdminState.get(server).isEnabled(ServerFeature.COMBAT_LOGOUT_KILL)) {
            TAG_EXPIRY_TICKS.remove(player.getUUID());
            return;
        }

        Integer expiry = TAG_EXPIRY_TICKS.remove(player.getUUID());
        // Kills only when the tag is still running, the server is fully up and the player is
        // alive, which avoids killing during shutdown or killing a player who is already dead.
        if (expiry == null || expiry <= server.getTickCount() || !server.isRunning() || server.isStopped() || server.isShutdown() || !player.isAlive()) {
            return;
        }

        ThoriumSMP.LOGGER.info("{} combat logged and was killed.", player.getName().getString());
        player.kill(player.level());
    }

    public static void clearAll(MinecraftServer server) {
        TAG_EXPIRY_TICKS.clear();
        STORAGE_LOCK_EXPIRY_TICKS.clear();
        OPPONENT_EXPIRY_TICKS.clear();
        TOTEM_FIGHTS.clear();
        // activeServer is released only once the server reports it has stopped, so disconnects
        // during shutdown are still matched against it.
        if (activeServer == server && server.isStopped()) {
            activeServer = null;
        }
    }

    /**
     * Removes every trace of the UUID, including the storage lock, without sending any status or
     * message.
     */
    public static void resetPlayerData(UUID playerId) {
        TAG_EXPIRY_TICKS.remove(playerId);
        STORAGE_LOCK_EXPIRY_TICKS.remove(playerId);
        TOTEM_FIGHTS.remove(playerId);
        removeOpponentLinks(playerId);
    }

    // True when the disconnect was caused by the server (shutdown, crash report) rather than the player leaving.
    private static boolean safeServerSideDisconnect(MinecraftServer server, DisconnectionDetails details) {
        // Any stop flag, a mismatched server instance or a server that is not running marks the
        // disconnect as server-caused before the details are looked at.
        if (serverStopping || (activeServer != null && activeServer != server) || !server.isRunning() || server.isStopped() || server.isShutdown()) {
            return true;
        }
        if (details == null) {
            return false;
        }
        // A crash report or bug-report link attached to the disconnect counts as server-caused.
        if (details.report().isPresent() || details.bugReportLink().isPresent()) {
            return true;
        }
        // The reason text is lower-cased with Locale.ROOT and matched by substring, so "Server
        // Closed" matches "server closed".
        String reason = details.reason().getString().toLowerCase(Locale.ROOT);
        return reason.contains("server closed")
                || reason.contains("server shutdown")
                || reason.contains("server shutting down")
                || reason.contains("server stopped")
                || reason.contains("closed server");
    }

    /**
     * Does not check the feature flag, so remainingSeconds can report time even while tagging is
     * disabled until tick() clears the map.
     */
    private static int remainingTicks(ServerPlayer player) {
        MinecraftServer server = player.level().getServer();
        Integer expiry = TAG_EXPIRY_TICKS.get(player.getUUID());
        if (expiry == null || expiry <= server.getTickCount()) {
            return 0;
        }
        return expiry - server.getTickCount();
    }

    private static void tag(ServerPlayer player, int expiry) {
        TAG_EXPIRY_TICKS.put(player.getUUID(), expiry);
        // The storage lock runs 60 s past the tag: a tag ending at tick 3400 locks storage until
        // tick 4600. Merging with max keeps a longer existing lock.
        lockTeamStorage(player, expiry + TEAM_STORAGE_DELAY_TICKS);
        ThoriumEconomyManager.get(player.level().getServer()).markStoreCombat(
                player,
                COMBAT_SECONDS + ThoriumConfig.storePostCombatCooldownSeconds()
        );
        // Each of these menu types is closed with its own action-bar message.
        if (player.containerMenu instanceof TeamStorageMenu) {
            player.closeContainer();
            player.sendSystemMessage(Component.literal("Team Storage closed. In combat."), true);
        }
        if (player.containerMenu instanceof ThoriumStoreMenu) {
            player.closeContainer();
            player.sendSystemMessage(Component.literal("Store closed. In combat."), true);
        }
        if (player.containerMenu instanceof ThoriumSellMenu) {
            player.closeContainer();
            player.sendSystemMessage(Component.literal("Sell closed because you entered PvP combat."), true);
        }
        sendStatus(player, true, COMBAT_SECONDS);
        // Glowing lasts 2420 ticks, one second longer than the tag, at amplifier 0 with no ambient
        // flag, no particles and no icon.
        player.addEffect(new MobEffectInstance(MobEffects.GLOWING, COMBAT_TICKS + 20, 0, false, false, false));
        player.sendSystemMessage(Component.translatable("message.thoriumsmp.combat.tagged", COMBAT_SECONDS), true);
    }

    private static void refreshTotemFight(UUID fighter, int now, int expiry) {
        TotemFightState state = TOTEM_FIGHTS.get(fighter);
        // Uses reset to zero only when a finite expiry has passed. A stadium state keeps its count
        // and its endless expiry.
        int uses = state == null || (state.expiryTick != Integer.MAX_VALUE && state.expiryTick <= now) ? 0 : state.uses;
        int nextExpiry = state != null && state.expiryTick == Integer.MAX_VALUE ? Integer.MAX_VALUE : expiry;
        TOTEM_FIGHTS.put(fighter, new TotemFightState(uses, nextExpiry));
    }

    private static TotemFightState activeTotemFight(ServerPlayer player) {
        TotemFightState state = TOTEM_FIGHTS.get(player.getUUID());
        if (state == null) {
            return null;
        }
        // Expired entries are removed lazily here, so a read between ticks never sees a stale
        // fight.
        if (state.expiryTick != Integer.MAX_VALUE && state.expiryTick <= player.level().getServer().getTickCount()) {
            TOTEM_FIGHTS.remove(player.getUUID());
            return null;
        }
        return state;
    }

    private static void lockTeamStorage(ServerPlayer player, int expiry) {
        STORAGE_LOCK_EXPIRY_TICKS.merge(player.getUUID(), expiry, Math::max);
    }

    private static void removeOpponentLinks(UUID playerId) {
        // Scans every pair, removing each link that involves the player on either side.
        OPPONENT_EXPIRY_TICKS.keySet().removeIf(pair -> pair.contains(playerId));
    }

    private static void sendStatus(ServerPlayer player, boolean tagged, int seconds) {
        // Sends only to clients that registered this payload type, so clients without the channel
        // get no unknown packet.
        if (ServerPlayNetworking.canSend(player, CombatStatusS2CPayload.TYPE)) {
            ServerPlayNetworking.send(player, new CombatStatusS2CPayload(tagged, seconds));
        }
    }

    private record CombatPair(UUID first, UUID second) {
        private static CombatPair of(UUID left, UUID right) {
            // Orders the two UUIDs by compareTo, so either argument order produces an equal record
            // for the map key.
            return left.compareTo(right) <= 0 ? new CombatPair(left, right) : new CombatPair(right, left);
        }

        private boolean contains(UUID playerId) {
            return first.equals(playerId) || second.equals(playerId);
        }
    }

    /**
     * Holds how many totems were used in the fight and the absolute tick at which the fight ends.
     */
    private record TotemFightState(int uses, int expiryTick) {
    }
}
