/*
 * Tells each online player's client whether the boss music should play. A payload is sent when the
 * state changes, and a heartbeat is sent every 5 seconds while music is playing. The sent map
 * holds the last payload each player received, and stop resets every client and clears that map.
 */
package com.jalsaza.finale;

import com.jalsaza.network.payload.FinaleMusicS2CPayload;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class FinaleBossMusic {
    private static final UUID NONE = new UUID(0, 0);
    private final FinaleManager manager;
    private final MinecraftServer server;
    private final Map<UUID, FinaleMusicS2CPayload> sent = new HashMap<>();
    private long nextSyncNano;

    public FinaleBossMusic(FinaleManager manager, MinecraftServer server) {
        this.manager = manager;
        this.server = server;
    }

    public FinaleMusicS2CPayload stateFor(ServerPlayer player) {
        FinaleData data = manager.data();
        // Music plays only during a boss fight with a boss set, for a finale participant who is in
        // the THORIUM dimension.
        boolean playing = data.state == FinaleState.BOSS_FIGHT && data.boss != null
                && manager.entry(player) != null && player.level().dimension().equals(FinaleLocations.THORIUM);
        // The paused flag and the elapsed time are sent only while music is playing; otherwise
        // they are false and 0.
        return new FinaleMusicS2CPayload(data.boss == null ? NONE : data.boss, playing,
                playing && data.paused, playing ? data.elapsedMs : 0L);
    }

    public void update() {
        long now = System.nanoTime();
        // The heartbeat uses wall-clock time, so its 5 second period does not depend on the tick
        // rate.
        boolean heartbeat = now >= nextSyncNano;
        if (heartbeat) nextSyncNano = now + 5_000_000_000L;
        List<ServerPlayer> online = server.getPlayerList().getPlayers();
        // Entries for players who have logged off are dropped, so a player who rejoins counts as
        // new.
        sent.keySet().removeIf(id -> server.getPlayerList().getPlayer(id) == null);
        for (ServerPlayer player : online) {
            FinaleMusicS2CPayload next = stateFor(player);
            FinaleMusicS2CPayload previous = sent.get(player.getUUID());
            // A player who has not been sent anything yet gets a payload only if music is playing.
            // A change in elapsedMs alone never counts as a change.
            boolean changed = previous == null ? next.playing() : !next.encounter().equals(previous.encounter())
                    || next.playing() != previous.playing() || next.paused() != previous.paused();
            // Unchanged state is only resent as a periodic heartbeat while music is playing
            if ((!changed && (!next.playing() || !heartbeat))
                    || !ServerPlayNetworking.canSend(player, FinaleMusicS2CPayload.TYPE)) continue;
            ServerPlayNetworking.send(player, next);
            sent.put(player.getUUID(), next);
        }
    }

    public void forget(UUID player) { sent.remove(player); }

    public void stop() {
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            if (ServerPlayNetworking.canSend(player, FinaleMusicS2CPayload.TYPE)) {
                ServerPlayNetworking.send(player, new FinaleMusicS2CPayload(NONE, false, false, 0L));
            }
        }
        // After clearing, the next update treats everyone as new, so nothing is sent until music
        // plays again.
        sent.clear();
    }
}
