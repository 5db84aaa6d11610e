/*
 * Runs the opening of the finale's ascension stage on the shared elapsed clock in FinaleData:
 * timed sound cues, a storm, a window where combat entities are cancelled, per-player title
 * screens, and the handoff to the mob and lift stages. tick compares the current elapsed time with
 * previousElapsed so each timed cue fires once, when its boundary is crossed. One-time steps are
 * guarded by flags saved in FinaleData, so a reload does not repeat them. present sends titles and
 * remembers what it last sent to each player, so packets go out only on change. Data with
 * openingVersion below 2 follows an older, shorter path.
 */
package com.jalsaza.finale;

import com.jalsaza.admin.CombatTagManager;
import com.jalsaza.frost.FrostBladeManager;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundClearTitlesPacket;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.AreaEffectCloud;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.PrimedTnt;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.saveddata.WeatherData;

public final class FinaleOpening {
    public static final long LEAD_IN_MS = 75_000L;
    /**
     * Portal age at which the end-portal cue plays and mobs start ticking in version 2; in older
     * data it is also when players are ready.
     */
    public static final long EXPAND_MS = 8_000L;
    public static final long TRANSPORT_MS = 24_000L;

    /**
     * Marks entities that cancelCombatEntity has claimed; a second tag holding the run UUID ties
     * each one to the run that spawned it.
     */
    private static final String COMBAT_TAG = "thorium_opening_combat";
    private final FinaleManager manager;
    private final MinecraftServer server;
    private final FinaleOpeningMobs mobs;
    /**
     * Last title state sent to each player, so present can skip packets that would change nothing;
     * entries for offline players are pruned.
     */
    private final Map<UUID, Presentation> titles = new HashMap<>();
    /**
     * Combat entities tagged by cancelCombatEntity; clearCombat discards them in every level.
     */
    private final Set<UUID> projectiles = new HashSet<>();
    /**
     * Bolts spawned by safeLightning, discarded by clearLightning.
     */
    private final Set<UUID> lightning = new HashSet<>();

    /**
     * The ServerPlayer is kept so a reconnect, which brings a new player object, counts as a fresh
     * title even if the kind is unchanged.
     */
    private record Presentation(ServerPlayer connection, String title, int second, boolean paused) {
    }

    public FinaleOpening(FinaleManager manager, MinecraftServer server) {
        this.manager = manager;
        this.server = server;
        mobs = new FinaleOpeningMobs(manager, server);
    }

    /**
     * Negative until the lead-in ends: elapsed 70,000 with a lead-in of 75,000 gives -5,000.
     */
    public long portalAge() {
        return manager.data().elapsedMs - manager.data().openingLeadInMs;
    }

    /**
     * In version 2 this waits for tick to stamp openingPlayersAtMs, which only happens after the
     * mobs finish; -1 means not yet.
     */
    public boolean playersReady() {
        FinaleData data = manager.data();
        return data.openingVersion < 2 ? portalAge() >= EXPAND_MS : data.openingPlayersAtMs >= 0L;
    }

    /**
     * finish runs first so the previous run's combat entities, titles, lightning and storm are
     * gone before the flags are rewritten. The new run UUID means entities tagged in an older run
     * are no longer exempt under PvP.
     */
    public void reset() {
        finish();
        FinaleData data = manager.data();
        data.openingVersion = 2;
        data.openingRun = UUID.randomUUID();
        data.openingMobsDone = false;
        data.openingMobsStarted = false;
        data.openingStormStarted = false;
        data.openingFailureDone = false;
        data.openingPlayersAtMs = -1L;
        data.openingFailureUntilMs = 0L;
        for (FinaleData.Participant entry : data.participants.values()) entry.openingCleaned = false;
    }

    /**
     * previousElapsed is the elapsed time at the previous tick; each periodic cue fires when the
     * two values fall in different buckets.
     */
    public void tick(long previousElapsed) {
        FinaleData data = manager.data();
        long time = data.elapsedMs;
        long age = portalAge();
        if (data.openingVersion >= 2) {
            // Combat fails at 35 s. The failure title lasts until at least 39,500, or 4,500 ms
            // after a late tick: at time 50,000 it lasts until 54,500. clearCombat discards
            // tracked entities and restores every participant.
            if (time >= 35_000L && !data.openingFailureDone) {
                data.openingFailureDone = true;
                data.openingFailureUntilMs = Math.max(39_500L, time + 4_500L);
                clearCombat();
                data.save(server);
            }
            // The version 2 storm starts at 65 s and is flagged so maintainWeather keeps it up
            // afterwards.
            if (time >= 65_000L && !data.openingStormStarted) {
                data.openingStorm = true;
                data.openingStormStarted = true;
                data.save(server);
                thunder();
                safeLightning();
                participants(SoundEvents.LIGHTNING_BOLT_THUNDER, 1.4F, 0.65F);
            }
            // Cave ambience once per 9 s window between 42 and 65 s: previous 44,990 and time
            // 45,010 give buckets 4 and 5, so it plays.
            if (time >= 42_000L && time < 65_000L && time / 9_000L != previousElapsed / 9_000L)
                participants(SoundEvents.AMBIENT_CAVE.value(), 0.12F, 0.5F);
        }
        // Everything below waits until elapsed passes openingLeadInMs.
        if (age < 0L) return;
        if (!data.openingRevealed) {
            data.openingRevealed = true;
            if (data.openingVersion < 2) {
                data.openingStorm = true;
                thunder();
            }
            data.save(server);
            participants(SoundEvents.WARDEN_SONIC_BOOM, 0.55F, 0.5F);
        }
        long beforeAge = previousElapsed - data.openingLeadInMs;
        // The end-portal cue plays only on the tick that crosses EXPAND_MS.
        if (age >= EXPAND_MS && beforeAge < EXPAND_MS) participants(SoundEvents.END_PORTAL_SPAWN, 0.7F, 0.55F);
        // beforeAge is clamped because on the first revealed tick it can be well below zero:
        // -5,000 / 4,000 gives -1, which would not match 0 and would play a second cue next to the
        // reveal sound.
        if (age / 4_000L != Math.max(0L, beforeAge) / 4_000L)
            participants(SoundEvents.PORTAL_AMBIENT, 0.55F, 0.6F);
        if (data.openingVersion >= 2 && age >= EXPAND_MS) {
            mobs.tick();
            // Once the mobs are done, the lift stage is stamped and sized exactly once.
            if (data.openingMobsDone && data.openingPlayersAtMs < 0L) {
                data.openingPlayersAtMs = time;
                // The lift stage lasts as long as the slowest participant's lift, capped by the configured timeout.
                long estimate = server.getPlayerList().getPlayers().stream()
                        .filter(player -> manager.entry(player) != null && player.level() == server.overworld())
                        .mapToLong(player -> FinaleOpeningLift.durationMs(player.position(),
                                manager.point("portal").position(), data.participants.size())).max().orElse(15_000L);
                // Falls back to 15,000 when no participant is in the overworld. For example, an
                // estimate of 20,000 gives 22,000, below the default 180 s cap.
                data.remainingMs = Math.min(estimate + 2_000L,
                        FinaleConfig.integer("opening_lift_timeout_seconds", 180, 30, 300) * 1000L);
                data.stageDurationMs = time + data.remainingMs;
                data.save(server);
            }
        }
    }

    /**
     * Titles are shown only in ASCENSION with version 2. Before 30 s the kind is countdown, from
     * 35 s until openingFailureUntilMs it is failure, and otherwise clear, including the gap from
     * 30 to 35 s. second rounds up: time 29,001 gives 1, time 0 gives 30.
     */
    public void present() {
        FinaleData data = manager.data();
        if (data.state != FinaleState.ASCENSION || data.openingVersion < 2) return;
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            if (manager.entry(player) == null) continue;
            long time = data.elapsedMs;
            String kind = time < 30_000L ? "countdown"
                    : time >= 35_000L && time < data.openingFailureUntilMs ? "failure" : "clear";
            int second = (int) Math.max(0L, (30_000L - time + 999L) / 1000L);
            Presentation previous = titles.get(player.getUUID());
            boolean fresh = previous == null || previous.connection != player || !previous.title.equals(kind);
            if (kind.equals("countdown")) {
                if (fresh) {
                    // A stay of one day in ticks keeps the title up until it is replaced or
                    // cleared.
                    player.connection.send(new ClientboundSetTitlesAnimationPacket(0, 20 * 60 * 60 * 24, 0));
                    player.connection.send(new ClientboundSetTitleTextPacket(
                            Component.literal("PvP Starts In").withStyle(ChatFormatting.WHITE)));
                }
                // previous is non-null whenever fresh is false, so the second check cannot fail on
                // null.
                if (fresh || previous.second != second)
                    player.connection.send(new ClientboundSetSubtitleTextPacket(
                            Component.literal(Integer.toString(second)).withStyle(ChatFormatting.WHITE)));
            } else if (kind.equals("failure")) {
                // Resent when the pause state flips. The stay is the remaining ms over 50 ms per
                // tick, minus the 20-tick fade-out, at least 1: 4,500 ms left gives 90 - 20 = 70
                // ticks. While paused it stays for a day.
                if (fresh || previous.paused != data.paused) {
                    int remaining = (int) Math.max(1L, (data.openingFailureUntilMs - time) / 50L - 20L);
                    player.connection.send(new ClientboundSetTitlesAnimationPacket(fresh ? 2 : 0,
                            data.paused ? 20 * 60 * 60 * 24 : remaining, 20));
                    player.connection.send(new ClientboundSetSubtitleTextPacket(
                            Component.literal("Unknown interference detected").withStyle(ChatFormatting.GRAY)));
                    player.connection.send(new ClientboundSetTitleTextPacket(
                            Component.literal("COMBAT PROTOCOL FAILURE").withStyle(ChatFormatting.RED)));
                    if (fresh) {
                        play(player, SoundEvents.RESPAWN_ANCHOR_DEPLETE.value(), 0.65F, 0.5F);
                        play(player, SoundEvents.BEACON_DEACTIVATE, 0.45F, 1.3F);
                    }
                }
            } else if (fresh && previous != null) {
                if (previous.title.equals("countdown"))
                    player.connection.send(new ClientboundSetSubtitleTextPacket(Component.literal("0")));
                player.connection.send(new ClientboundClearTitlesPacket(true));
            }
            titles.put(player.getUUID(), new Presentation(player, kind, second, data.paused));
            // Catches participants who were offline when clearCombat ran; entry is non-null
            // because it was checked at the top of the loop.
            if (data.openingFailureDone && !manager.entry(player).openingCleaned) restore(player);
        }
        titles.keySet().removeIf(id -> server.getPlayerList().getPlayer(id) == null);
    }

    /**
     * Undoes combat effects once per run, removing only non-beneficial effects; the list is copied
     * because removeEffect changes the active effects while the loop reads them. The caller must
     * be a participant, since entry is dereferenced.
     */
    public void restore(ServerPlayer player) {
        CombatTagManager.clear(player);
        FrostBladeManager.release(player.getUUID());
        for (MobEffectInstance effect : List.copyOf(player.getActiveEffects()))
            if (!effect.getEffect().value().isBeneficial()) player.removeEffect(effect.getEffect());
        player.clearFire();
        player.setTicksFrozen(0);
        player.setHealth(player.getMaxHealth());
        player.resetFallDistance();
        manager.entry(player).openingCleaned = true;
    }

    /**
     * Returns true when the entity was discarded. An untagged entity from a participant in combat
     * scope is claimed first. Tagged entities survive only while PvP is on and they carry the
     * current run's tag; all others, including those from earlier runs, are discarded.
     */
    public boolean cancelCombatEntity(Entity entity) {
        Entity owner = entity instanceof Projectile projectile ? projectile.getOwner()
                : entity instanceof AreaEffectCloud cloud ? cloud.getOwner()
                : entity instanceof PrimedTnt tnt ? tnt.getOwner() : null;
        FinaleData data = manager.data();
        if (!entity.entityTags().contains(COMBAT_TAG) && owner instanceof ServerPlayer player
                && manager.openingCombatScope(player)) {
            entity.addTag(COMBAT_TAG);
            entity.addTag("thorium_opening_" + data.openingRun);
            projectiles.add(entity.getUUID());
        }
        if (!entity.entityTags().contains(COMBAT_TAG)) return false;
        if (manager.openingPvp() && entity.entityTags().contains("thorium_opening_" + data.openingRun))
            return false;
        entity.discard();
        projectiles.remove(entity.getUUID());
        return true;
    }

    /**
     * Combat-type entities loading back in go through the same check, so tagged ones from an old
     * run or outside PvP are removed.
     */
    public void entityLoaded(Entity entity) {
        if (entity instanceof Mob mob) mobs.loaded(mob);
        if (entity instanceof Projectile || entity instanceof AreaEffectCloud || entity instanceof PrimedTnt)
            cancelCombatEntity(entity);
    }

    /**
     * Each UUID is looked up in every level because the set does not record a dimension; a copy is
     * iterated.
     */
    private void clearCombat() {
        for (ServerLevel level : server.getAllLevels()) {
            for (UUID id : List.copyOf(projectiles)) {
                Entity entity = level.getEntity(id);
                if (entity != null) entity.discard();
            }
        }
        projectiles.clear();
        for (ServerPlayer player : server.getPlayerList().getPlayers())
            if (manager.entry(player) != null) restore(player);
    }

    public void hold() {
        mobs.hold();
    }

    /**
     * Titles are cleared only for players who had one, and clear() ends the storm only when
     * openingStorm is set.
     */
    public void finish() {
        if (manager.data().openingVersion >= 2) clearCombat();
        mobs.cleanup();
        for (ServerPlayer player : server.getPlayerList().getPlayers())
            if (titles.containsKey(player.getUUID()))
                player.connection.send(new ClientboundClearTitlesPacket(true));
        titles.clear();
        clearLightning();
        clear();
    }

    /**
     * Only participants currently in the overworld hear opening cues.
     */
    private void participants(SoundEvent sound, float volume, float pitch) {
        for (ServerPlayer player : server.getPlayerList().getPlayers())
            if (manager.entry(player) != null && player.level().dimension().equals(Level.OVERWORLD))
                play(player, sound, volume, pitch);
    }

    /**
     * Played at the player's own position, scaled by the configured sound_intensity, which
     * defaults to 1.0.
     */
    private static void play(ServerPlayer player, SoundEvent sound, float volume, float pitch) {
        player.connection.send(new ClientboundSoundPacket(BuiltInRegistries.SOUND_EVENT.wrapAsHolder(sound),
                SoundSource.AMBIENT, player.getX(), player.getY(), player.getZ(),
                (float) (volume * FinaleConfig.value("sound_intensity", 1.0)), pitch,
                player.getRandom().nextLong()));
    }

    /**
     * The angle step is π/6, giving 12 points per ring; candidate / 12 is integer division, so the
     * radius is 24 for candidates 0–11 and 48 for 12–23. A point within 8 blocks horizontally of
     * any player is skipped. The method returns after the first open point even if no bolt was
     * created, and strikes nowhere if all 24 are blocked.
     */
    private void safeLightning() {
        FinaleLocations.Point origin = manager.point("spawn");
        ServerLevel level = server.overworld();
        // Try points on two rings around spawn and strike the first one with no player nearby.
        for (int candidate = 0; candidate < 24; candidate++) {
            double angle = candidate * Math.PI / 6.0;
            double radius = 24 + candidate / 12 * 24;
            double x = origin.x() + Math.cos(angle) * radius;
            double z = origin.z() + Math.sin(angle) * radius;
            if (level.players().stream().anyMatch(player
                    -> Math.hypot(player.getX() - x, player.getZ() - z) < 8.0)) continue;
            LightningBolt bolt = EntityTypes.LIGHTNING_BOLT.create(level, EntitySpawnReason.TRIGGERED);
            if (bolt != null) {
                bolt.setVisualOnly(true);
                bolt.addTag("thorium_opening_lightning");
                bolt.setPos(x, level.getHeight(
                        Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, (int) x, (int) z), z);
                lightning.add(bolt.getUUID());
                level.addFreshEntity(bolt);
            }
            return;
        }
    }

    private void clearLightning() {
        for (UUID id : lightning) {
            Entity entity = server.overworld().getEntity(id);
            if (entity != null) entity.discard();
        }
        lightning.clear();
    }

    /**
     * Sets rain and thunder for 12,000 ticks with no clear spell.
     */
    private void thunder() {
        WeatherData weather = server.overworld().getWeatherData();
        weather.setClearWeatherTime(0);
        weather.setRainTime(12_000);
        weather.setThunderTime(12_000);
        weather.setRaining(true);
        weather.setThundering(true);
    }

    /**
     * Reapplies the storm if the weather has changed during storm time; outside it, a storm
     * flagged by openingStorm is ended.
     */
    public void maintainWeather() {
        FinaleData data = manager.data();
        boolean stormTime = data.openingVersion >= 2 ? data.openingStormStarted : data.openingRevealed;
        if (data.state == FinaleState.ASCENSION && stormTime) {
            data.openingStorm = true;
            WeatherData weather = server.overworld().getWeatherData();
            if (!weather.isRaining() || !weather.isThundering()) thunder();
        } else if (data.openingStorm) clear();
    }

    /**
     * Saves only when there was a storm to end.
     */
    public void clear() {
        if (manager.data().openingStorm) {
            clearWeather();
            manager.data().openingStorm = false;
            manager.data().save(server);
        }
    }

    /**
     * Unlike clear, this neither resets openingStorm nor saves it.
     */
    public void shutdown() {
        mobs.shutdown();
        clearLightning();
        if (manager.data().openingStorm) clearWeather();
    }

    /**
     * Zeros the current rain and thunder levels as well as the timers and flags.
     */
    private void clearWeather() {
        WeatherData weather = server.overworld().getWeatherData();
        weather.setRaining(false);
        weather.setThundering(false);
        weather.setClearWeatherTime(12_000);
        weather.setRainTime(0);
        weather.setThunderTime(0);
        server.overworld().setRainLevel(0.0F);
        server.overworld().setThunderLevel(0.0F);
    }
}
