/*
 * Runs a timed, opt-in PvP event around the stronghold region: a two-minute decision phase, then a
 * fight phase that starts with a five-minute grace window. During the decision phase, online
 * players get a clickable YES/NO chat prompt and a red boss-bar countdown. The persisted
 * StrongholdState holds the deadlines, the participant sets and the active flag, and it is saved
 * after each change to them. Only display bookkeeping lives on this object. startDecisionPhase
 * opens an event, tick() moves it between phases, and ruleFor and blockedMessage give per-attack
 * rulings based on the current phase, whether each player is inside the bounds, and which side
 * each player picked.
 */
package com.jalsaza.stronghold;

import com.jalsaza.ThoriumSMP;

import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.BossEvent;

final class PostStrongholdPvpEvent {
    private static final long DECISION_DURATION_MILLIS = 2 * 60 * 1000L;
    private static final long GRACE_DURATION_MILLIS = 5 * 60 * 1000L;
    /**
     * A name-based UUID built from a fixed string, so the boss bar gets the same id each time the
     * class loads.
     */
    private static final UUID BOSS_BAR_ID = UUID.nameUUIDFromBytes("thoriumsmp:post_stronghold_pvp_countdown".getBytes(StandardCharsets.UTF_8));

    private final MinecraftServer server;
    private final StrongholdState state;
    private final ServerBossEvent countdownBar;
    /**
     * Players already sent the chat prompt in this decision phase. The set is kept in memory only,
     * so a new instance prompts players again.
     */
    private final Set<UUID> promptedPlayers = new HashSet<>();
    /**
     * Long.MIN_VALUE never matches secondsRemaining, which is never negative, so the first
     * updateCountdown call always redraws the bar.
     */
    private long displayedSecond = Long.MIN_VALUE;

    PostStrongholdPvpEvent(MinecraftServer server, StrongholdState state) {
        this.server = server;
        this.state = state;
        this.countdownBar = new ServerBossEvent(BOSS_BAR_ID, Component.literal("Post Stronghold PvP"), BossEvent.BossBarColor.RED, BossEvent.BossBarOverlay.PROGRESS);
        this.countdownBar.setDarkenScreen(false);
        this.countdownBar.setPlayBossMusic(false);
        this.countdownBar.setCreateWorldFog(false);
        // The bar stays hidden until startDecisionPhase makes it visible.
        this.countdownBar.setVisible(false);
    }

    void startDecisionPhase() {
        // Clears the previous event's bar viewers, prompted set and persisted sets before the new
        // deadline is written.
        reset();
        long now = System.currentTimeMillis();
        state.postPvpDecisionDeadlineMillis = now + DECISION_DURATION_MILLIS;
        state.save();
        countdownBar.setVisible(true);
        promptOnlinePlayers();
        // At the start, deadline minus now is 120000 ms, so the bar reads "Stronghold PvP in 2:00"
        // with progress 1.0.
        updateCountdown(now);
    }

    void tick() {
        long now = System.currentTimeMillis();
        // While choices are open, each tick re-adds the bar for players and prompts anyone who
        // joined late.
        if (decisionOpen(now)) {
            countdownBar.setVisible(true);
            promptOnlinePlayers();
            updateCountdown(now);
            return;
        }
        // This is reached only after the decision deadline has passed. beginFight zeroes that
        // deadline and sets the active flag, so the fight starts once.
        if (state.postPvpDecisionDeadlineMillis > 0 && !state.postPvpActive) {
            beginFight(now);
        }
        // Zeroing the grace deadline here means the grace-ended broadcast is sent only once.
        if (state.postPvpActive && state.postPvpGraceDeadlineMillis > 0 && now >= state.postPvpGraceDeadlineMillis) {
            state.postPvpGraceDeadlineMillis = 0L;
            state.save();
            broadcast(Component.literal("Stronghold grace ended. Normal PvP rules apply.")
                    .withStyle(ChatFormatting.RED));
        }
    }

    /**
     * The sides are exclusive: choosing again moves the player to the other set. The returned text
     * is the reply shown to the player.
     */
    String choose(ServerPlayer player, boolean participating) {
        if (!decisionOpen(System.currentTimeMillis())) {
            return "PvP choices are closed.";
        }

        UUID playerId = player.getUUID();
        // Marks the chooser as eligible even without a prompt, so beginFight can count a NO from
        // them.
        state.postPvpEligiblePlayers.add(playerId);
        if (participating) {
            state.postPvpNonParticipants.remove(playerId);
            state.postPvpParticipants.add(playerId);
        } else {
            state.postPvpParticipants.remove(playerId);
            state.postPvpNonParticipants.add(playerId);
        }
        state.save();
        return participating
                ? "Joined. PvP after countdown.\nNo grace or loot returns."
                : "Declined. 5 minutes to leave after countdown.";
    }

    String status() {
        long now = System.currentTimeMillis();
        if (decisionOpen(now)) {
            return "PvP choices: " + secondsRemaining(state.postPvpDecisionDeadlineMillis, now)
                    + "s left. YES: " + state.postPvpParticipants.size()
                    + " | NO: " + state.postPvpNonParticipants.size() + ".";
        }
        if (state.postPvpActive) {
            // This yields 0 once grace has expired, because the deadline was zeroed and 0 <= now.
            long graceSeconds = secondsRemaining(state.postPvpGraceDeadlineMillis, now);
            return "PvP active. Players: " + state.postPvpParticipants.size() + " | Grace: " + graceSeconds + " seconds.";
        }
        return "Stronghold PvP is inactive.";
    }

    /**
     * Decides one attack. During the decision phase, a hit is blocked if either player is inside.
     * With no event, the result is NORMAL. During the fight, grace shields non-participants inside
     * from participants, and ALLOW needs both players inside and both opted in.
     */
    StrongholdManager.PvpRule ruleFor(ServerPlayer attacker, ServerPlayer victim) {
        long now = System.currentTimeMillis();
        boolean attackerInside = insideStronghold(attacker);
        boolean victimInside = insideStronghold(victim);

        // This also covers the gap after the decision deadline passes but before tick has run
        // beginFight.
        if (!state.postPvpActive && state.postPvpDecisionDeadlineMillis > 0 && (attackerInside || victimInside)) {
            return StrongholdManager.PvpRule.BLOCK;
        }
        if (!state.postPvpActive) {
            return StrongholdManager.PvpRule.NORMAL;
        }

        boolean attackerParticipating = state.postPvpParticipants.contains(attacker.getUUID());
        boolean victimParticipating = state.postPvpParticipants.contains(victim.getUUID());
        // The grace deadline becomes 0 after expiry, so this turns false for good.
        boolean graceActive = state.postPvpGraceDeadlineMillis > now;
        if (graceActive) {
            boolean protectedVictim = victimInside
                    && state.postPvpNonParticipants.contains(victim.getUUID())
                    && attackerParticipating;
            // The shield works both ways: a protected non-participant inside cannot strike a
            // participant either.
            boolean protectedAttacker = attackerInside
                    && state.postPvpNonParticipants.contains(attacker.getUUID())
                    && victimParticipating;
            if (protectedVictim || protectedAttacker) {
                return StrongholdManager.PvpRule.BLOCK;
            }
        }

        // For example, two participants inside gives ALLOW. If one of them is outside the bounds,
        // the ordinary rules decide instead.
        return attackerInside && victimInside && attackerParticipating && victimParticipating
                ? StrongholdManager.PvpRule.ALLOW
                : StrongholdManager.PvpRule.NORMAL;
    }

    /**
     * Uses the same test as ruleFor's decision-phase BLOCK; any other block can only come from the
     * grace branch.
     */
    String blockedMessage() {
        return !state.postPvpActive && state.postPvpDecisionDeadlineMillis > 0
                ? "PvP starts after the countdown."
                : "Grace active. Let that player leave safely.";
    }

    /**
     * Only warns and logs; it does not touch the player's items.
     */
    void onPlayerDeath(ServerPlayer player) {
        if (state.postPvpActive && state.postPvpParticipants.contains(player.getUUID()) && insideStronghold(player)) {
            player.sendSystemMessage(Component.literal("Event loot will not be returned.")
                    .withStyle(ChatFormatting.RED, ChatFormatting.BOLD));
            ThoriumSMP.LOGGER.info("{} died while participating in Post Stronghold PvP; their loot is not eligible for return.", player.getGameProfile().name());
        }
    }

    void reset() {
        countdownBar.removeAllPlayers();
        countdownBar.setVisible(false);
        promptedPlayers.clear();
        displayedSecond = Long.MIN_VALUE;
        // Clears the persisted event fields as well as the bar, unlike close.
        state.clearPostPvp();
    }

    void resetPlayerData(UUID playerId) {
        // Lets this player be prompted again in a later decision phase.
        promptedPlayers.remove(playerId);
    }

    /**
     * Hides the bar but leaves the persisted event state alone.
     */
    void close() {
        countdownBar.removeAllPlayers();
        countdownBar.setVisible(false);
    }

    private void beginFight(long now) {
        // Non-participants are every eligible player who did not say YES, including those who
        // never answered.
        state.postPvpNonParticipants.addAll(state.postPvpEligiblePlayers);
        state.postPvpNonParticipants.removeAll(state.postPvpParticipants);
        // Zeroing the decision deadline closes choices and stops tick from calling beginFight
        // again.
        state.postPvpDecisionDeadlineMillis = 0L;
        state.postPvpGraceDeadlineMillis = now + GRACE_DURATION_MILLIS;
        state.postPvpActive = true;
        state.save();

        countdownBar.removeAllPlayers();
        countdownBar.setVisible(false);

        MutableComponent message = Component.literal("POST STRONGHOLD PvP ACTIVE! ")
                .withStyle(ChatFormatting.RED, ChatFormatting.BOLD)
                .append(Component.literal("Fight!").withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD));
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            player.sendSystemMessage(message);
            playSound(player, SoundEvents.ENDER_DRAGON_GROWL, 1.0F, 0.8F);
        }
    }

    /**
     * The bar is offered to every online player on each call. The chat prompt goes out once per
     * player, because Set.add returns false for an id already present.
     */
    private void promptOnlinePlayers() {
        boolean stateChanged = false;
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            countdownBar.addPlayer(player);
            if (!promptedPlayers.add(player.getUUID())) {
                continue;
            }

            // The state is saved only when a player is newly recorded as eligible.
            stateChanged |= state.postPvpEligiblePlayers.add(player.getUUID());
            player.sendSystemMessage(promptMessage());
            playSound(player, SoundEvents.NOTE_BLOCK_PLING.value(), 0.9F, 1.35F);
        }
        if (stateChanged) {
            state.save();
        }
    }

    private void updateCountdown(long now) {
        long seconds = secondsRemaining(state.postPvpDecisionDeadlineMillis, now);
        // tick runs many times per second, so the name and progress are rebuilt only when the
        // whole second changes.
        if (displayedSecond == seconds) {
            return;
        }
        displayedSecond = seconds;
        // For example, 95 seconds left renders as "1:35".
        long minutesPart = seconds / 60;
        long secondsPart = seconds % 60;
        countdownBar.setName(Component.literal(String.format(Locale.ROOT, "Stronghold PvP in %d:%02d", minutesPart, secondsPart)));
        // The fraction of the two-minute window that remains, clamped to 0..1. For example, 60000
        // ms left gives 0.5.
        float progress = Math.max(0.0F, Math.min(1.0F, (state.postPvpDecisionDeadlineMillis - now) / (float) DECISION_DURATION_MILLIS));
        countdownBar.setProgress(progress);
    }

    private MutableComponent promptMessage() {
        return Component.empty()
                .append(Component.literal("\u2694 POST STRONGHOLD PvP \u2694\n").withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD))
                .append(Component.literal("\nJoin PvP?\n\n").withStyle(ChatFormatting.WHITE))
                .append(choiceButton("[YES]", ChatFormatting.GREEN, "/stronghold event yes", "Join after countdown. No grace."))
                .append(Component.literal(" Join after countdown. No grace.\n").withStyle(ChatFormatting.WHITE))
                .append(choiceButton("[NO]", ChatFormatting.RED, "/stronghold event no", "5 minutes to leave safely."))
                .append(Component.literal(" 5 minutes to leave safely.\n\n").withStyle(ChatFormatting.WHITE))
                .append(Component.literal("\u26a0 Event loot will NOT be returned.").withStyle(ChatFormatting.RED, ChatFormatting.BOLD));
    }

    /**
     * Makes a bold coloured label that runs the given command when clicked and shows the hover
     * text.
     */
    private static MutableComponent choiceButton(String label, ChatFormatting color, String command, String hoverText) {
        return Component.literal(label).withStyle(style -> style
                .withColor(color)
                .withBold(true)
                .withClickEvent(new ClickEvent.RunCommand(command))
                .withHoverEvent(new HoverEvent.ShowText(Component.literal(hoverText))));
    }

    private void broadcast(Component message) {
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            player.sendSystemMessage(message);
        }
    }

    private static boolean insideStronghold(ServerPlayer player) {
        // Only overworld x and z are tested; height is ignored.
        return StrongholdBounds.isOverworld(player.level()) && StrongholdBounds.contains(player.getX(), player.getZ());
    }

    // Rounds up so the display only reaches 0 once the deadline has actually passed.
    private static long secondsRemaining(long deadline, long now) {
        // For example, 1500 ms left gives (1500+999)/1000 = 2, and 1 ms left gives 1.
        return deadline <= now ? 0L : Math.max(1L, (deadline - now + 999L) / 1000L);
    }

    private static boolean hasDeadline(long deadline) {
        // A deadline of 0 means none is set.
        return deadline > 0L;
    }

    private boolean decisionOpen(long now) {
        return !state.postPvpActive
                && hasDeadline(state.postPvpDecisionDeadlineMillis)
                && now < state.postPvpDecisionDeadlineMillis;
    }

    /**
     * Sends the sound packet only to this player, at their own position, with a seed from the
     * player's random source.
     */
    private static void playSound(ServerPlayer player, SoundEvent sound, float volume, float pitch) {
        player.connection.send(new ClientboundSoundPacket(
                BuiltInRegistries.SOUND_EVENT.wrapAsHolder(sound),
                SoundSource.MASTER,
                player.getX(),
                player.getY(),
                player.getZ(),
                volume,
                pitch,
                player.getRandom().nextLong()));
    }
}
