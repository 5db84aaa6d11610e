/*
 * Drives the finale through a test host that starts a server in a temporary world, joins named
 * players, replays their chat commands and records every line each player is sent. The tests then
 * check those exact lines. The shared @BeforeAll loads the mods and fast generation settings once;
 * FinaleConfig.load is a static call, so the settings hold for every test in the class.
 * generateAll issues the generate command and ticks until FinaleData reports the builds done, and
 * the staged-event test runs it before registering anyone. Several tests read or set FinaleData
 * fields directly through FinaleManager.get(server) instead of going through commands.
 */
package com.jalsaza.finale;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalsaza.admin.AdminState;
import com.jalsaza.admin.ServerFeature;
import com.jalsaza.entity.InsoFireChargeEntity;
import com.jalsaza.finale.boss.KingPose;
import com.jalsaza.finale.boss.ThoriumKingEntity;
import com.jalsaza.registry.ModEntities;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.client.renderer.entity.EntityRenderers;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import standin.StandInHost;

class FinaleEventTest {
    @BeforeAll
    static void fastGeneration() throws Exception {
        // Runs first so that the mod's registries exist before any host starts, including the
        // entity types and renderers checked later.
        StandInHost.loadMods();
        // The largest per-tick budget the config allows and the smallest planet, so the four builds take a few hundred ticks.
        Properties properties = new Properties();
        properties.setProperty("finale.generation_checks_per_tick", "20000");
        properties.setProperty("finale.generation_budget_ms", "15");
        properties.setProperty("finale.planet_radius", "90");
        FinaleConfig.load(properties);
    }

    /**
     * True only if one recorded line equals the given text exactly. Prefix and pattern checks call
     * sentTo directly with startsWith or matches.
     */
    private static boolean sent(StandInHost host, String who, String line) {
        return host.sentTo(who).contains(line);
    }

    /**
     * Waits at most 80 rounds of 20 ticks, 1600 ticks in all. If data().generated is still false
     * after that, the test fails with the manager's generation status as the message, which shows
     * where a slow build stopped.
     */
    private static void generateAll(StandInHost host, MinecraftServer server) {
        host.act("Alice /nexusfinale generate");
        // The flag is checked before each round, so the loop stops as soon as a round completes
        // the builds.
        for (int i = 0; i < 80 && !FinaleManager.get(server).data().generated; i++) host.tick(20);
        assertTrue(FinaleManager.get(server).data().generated, () -> FinaleManager.get(server).generationStatus());
    }

    /**
     * Covers setup: origins are saved only inside the Thorium dimension and must be spaced apart,
     * teleports wait for generation, and a block already in a build's area halts that build. The
     * halted build stays until an admin gives it a standing arrival point and accepts it.
     */
    @Test
    void setUpBuildsInThoriumAndBlocksOnUnexpectedBlocks(@TempDir Path dir) throws Exception {
        StandInHost host = new StandInHost(null);
        MinecraftServer server = host.start(dir.resolve("world"));
        try {
            // Alice joins with the second argument true and issues every setup command in this
            // test.
            host.join("Alice", true);
            host.act("Alice /nexusfinale generationstatus");
            // This first attempt comes before any teleport, so it is refused with a request to
            // stand in the Thorium dimension.
            host.act("Alice /nexusfinale buildorigin planet");
            assertTrue(sent(host, "Alice", "chat: Set build origins from inside the Thorium dimension."));
            host.act("Alice tp 0 200 0 thoriumsmp:thorium");
            host.act("Alice /nexusfinale buildorigin planet");
            assertTrue(sent(host, "Alice", "chat: Saved planet build origin. Keep the three environments at least 400 blocks apart."), host.sentTo("Alice")::toString);
            // The duel origin is requested at the same spot as the planet origin, 0 blocks away,
            // which breaks the 400-block spacing rule.
            host.act("Alice /nexusfinale buildorigin duel");
            assertTrue(sent(host, "Alice", "chat: Keep generated environments at least 400 blocks apart."));
            // A stone inside the ship's volume stops that build instead of being overwritten.
            host.act("Alice tp 2048 200 0 thoriumsmp:thorium");
            host.act("Alice hold stone 4");
            // The stone sits at y 190, so its top face is at y 191, the height Alice later stands
            // at to set the ship's arrival.
            host.act("Alice place 2048 190 0");
            // Before generation has run, teleporting is refused while the destination's chunks are
            // still being checked.
            host.act("Alice /nexusfinale tp planet");
            assertTrue(sent(host, "Alice", "chat: Destination unavailable: Checking existing chunks"));
            host.act("Alice /nexusfinale generate");
            // Once generate has been issued the origins are locked, even before any block is
            // built.
            host.act("Alice /nexusfinale buildorigin ship");
            assertTrue(sent(host, "Alice", "chat: Build origins are locked once construction begins."));
            FinaleData data = FinaleManager.get(server).data();
            // Polls up to 60 rounds of 20 ticks until the ship's generation entry reaches BLOCKED,
            // which the stone causes.
            for (int i = 0; i < 60 && data.environments.get("ship").status != FinaleData.Generation.Status.BLOCKED; i++) host.tick(20);
            host.act("Alice /nexusfinale generationstatus");
            assertTrue(host.sentTo("Alice").getLast().startsWith("chat: Thorium Planet: Ready\\nSpaceship: Needs inspection — Existing blocks; inspect, then /nexusfinale generationready ship confirm."), host.sentTo("Alice").getLast());
            // A non-air block near the planet origin at 0 200 0 shows that the planet was built
            // even though the ship stopped.
            assertFalse(server.getLevel(FinaleLocations.THORIUM).getBlockState(new net.minecraft.core.BlockPos(0, 179, 20)).isAir());
            // validate refuses to run the event while the ship is waiting for inspection.
            host.act("Alice /nexusfinale validate");
            assertTrue(host.sentTo("Alice").getLast().startsWith("chat: Environments are not ready."));
            // Without the trailing confirm, the command answers with a failure line instead of
            // accepting the build.
            host.act("Alice /nexusfinale generationready ship");
            assertTrue(host.sentTo("Alice").stream().anyMatch(line -> line.startsWith("failure:")));
            // Accepting needs a safe arrival: refused while the ship's point floats, accepted once it stands on the stone.
            host.act("Alice /nexusfinale generationready ship confirm");
            assertTrue(sent(host, "Alice", "chat: Repair or configure the arrival before accepting this build: /nexusfinale setup ship"));
            // At y 191 Alice stands on top of the stone, so setup ship records an arrival with
            // ground under it. After that the confirm is accepted and the stone is kept.
            host.act("Alice tp 2048 191 0 thoriumsmp:thorium");
            host.act("Alice /nexusfinale setup ship");
            host.act("Alice /nexusfinale generationready ship confirm");
            assertTrue(sent(host, "Alice", "chat: Spaceship accepted. Existing blocks retained."), host.sentTo("Alice")::toString);
            // With the ship accepted, the planet destination opens, and back returns Alice to
            // where she stood before.
            host.act("Alice /nexusfinale tp planet");
            assertTrue(sent(host, "Alice", "chat: Arrived at planet. Use /nexusfinale back to return."));
            host.act("Alice /nexusfinale back");
            assertTrue(sent(host, "Alice", "chat: Returned."), host.sentTo("Alice")::toString);
            host.act("Alice /nexusfinale setup nowhere");
            assertTrue(sent(host, "Alice", "chat: Unknown location."));
            // With no location given, setup refers to the Overworld spawn and is refused because
            // Alice is not standing there.
            host.act("Alice /nexusfinale setup");
            assertTrue(sent(host, "Alice", "chat: Stand at the Overworld spawn, then use /nexusfinale setup."));
            // The duel preview is refused because generation has not completed in this world.
            host.act("Alice /nexusfinale preview duel");
            assertTrue(host.sentTo("Alice").getLast().startsWith("chat: Wait until generation is complete."));
        } finally {
            // Stopping the host in finally shuts the server down even when an assertion fails.
            host.stop();
        }
    }

    /**
     * Runs the event stage by stage, from start through the boss fight to the final free-for-all.
     * A second host then opens the same world folder, and the test checks that the saved state,
     * the survivor count and the boss damage come back.
     */
    @Test
    void stagedEventWithKingRunsAndIsRestoredAfterRestart(@TempDir Path dir) throws Exception {
        StandInHost host = new StandInHost(null);
        MinecraftServer server = host.start(dir.resolve("world"));
        try {
            // Bob runs the mod's client, so he receives the music and shake payloads.
            ServerPlayer bob = host.join("Bob", false);
            host.join("Alice", true);
            // Alice toggles CLIENT_MOD_SECURITY after Bob and she have joined and before Carol and
            // Dave join. The later checks expect the music payload at Bob.
            AdminState.get(server).toggle(ServerFeature.CLIENT_MOD_SECURITY);
            host.join("Carol", false);
            host.join("Dave", false);
            generateAll(host, server);
            host.act("Alice /nexusfinale register Bob");
            assertTrue(sent(host, "Alice", "chat: Registered Bob"));
            // registerall adds the remaining players. The participants line lists only Bob, Carol
            // and Dave, so Alice is left out. The pattern accepts any text inside each bracket, so
            // only the names and their order are checked.
            host.act("Alice /nexusfinale registerall");
            host.act("Alice /nexusfinale participants");
            assertTrue(host.sentTo("Alice").getLast().matches("chat: Bob \\(.*\\), Carol \\(.*\\), Dave \\(.*\\)"), host.sentTo("Alice").getLast());
            host.act("Alice /nexusfinale start");
            assertTrue(sent(host, "Alice", "chat: Finale started."), host.sentTo("Alice")::toString);
            assertTrue(sent(host, "Carol", "title: PvP Starts In"));
            // Bob is a participant without operator rights, and the admin command gives him a
            // failure line.
            host.act("Bob /nexusfinale start");
            assertTrue(host.sentTo("Bob").stream().anyMatch(line -> line.startsWith("failure:")), host.sentTo("Bob")::toString);
            // Before the restock stage the ender chest command answers with a chat message. Once
            // the restock begins, the same command opens the menu.
            host.act("Bob /enderchest");
            assertTrue(sent(host, "Bob", "chat: Ender chest access opens during restock."));
            host.act("Carol /nexusfinale ladder");
            assertTrue(sent(host, "Carol", "chat: THORIUM NEXUS – FINAL EVENT LADDER"), host.sentTo("Carol")::toString);

            // The first nextstage moves the event from the opening to BOSS_SUMMONING. The five
            // ticks let the summon effects, such as the hurt-animation packet, reach Bob before
            // the checks.
            host.act("Alice /nexusfinale nextstage");
            host.tick(5);
            FinaleData data = FinaleManager.get(server).data();
            assertEquals(FinaleState.BOSS_SUMMONING, data.state);
            assertTrue(sent(host, "Bob", "packet: ClientboundHurtAnimationPacket"), host.sentTo("Bob")::toString);
            // The second nextstage starts the fight. Three ticks are enough for the boss bar at
            // full health and for the music payload with playing=true.
            host.act("Alice /nexusfinale nextstage");
            host.tick(3);
            assertTrue(sent(host, "Dave", "bossbar: THE THORIUM KING 100% purple"), host.sentTo("Dave")::toString);
            assertTrue(host.sentTo("Bob").stream().anyMatch(line -> line.startsWith("payload: thoriumsmp:finale_music") && line.contains("playing=true")));
            // The King is found in the Thorium level by the UUID stored in data.boss.
            ThoriumKingEntity king = (ThoriumKingEntity) server.getLevel(FinaleLocations.THORIUM).getEntity(data.boss);
            assertNotNull(king);
            // The test expects one KING_BODY_PART hitbox entity within 40 blocks of the King's box
            // for each entry in KingPose.PARTS.
            assertEquals(KingPose.PARTS.size(), server.getLevel(FinaleLocations.THORIUM).getEntities(king, king.getBoundingBox().inflate(40),
                    entity -> entity.getType() == ModEntities.KING_BODY_PART).size());
            assertFalse(king.pose(0).isEmpty());

            // The damage line shows 120.4 as 120, while the stored value keeps the fraction. After
            // the restart the two records sum to 150.4, which is checked against 150 within 0.5.
            FinaleManager.get(server).recordBossDamage(host.player("Carol"), 120.4f);
            FinaleManager.get(server).recordBossDamage(bob, 30f);
            host.act("Alice /nexusfinale damage");
            assertTrue(sent(host, "Alice", "chat: Carol: 120 | Bob: 30"), host.sentTo("Alice")::toString);
            // recoverboss is refused while the fight is running. Once the fight is paused, it is
            // still refused for Bob, who was never eliminated by the boss.
            host.act("Alice /nexusfinale recoverboss Bob");
            assertTrue(sent(host, "Alice", "failure: Boss recovery is available only while the boss fight is paused."));
            host.act("Alice /nexusfinale pause");
            assertTrue(sent(host, "Alice", "chat: Finale paused; participants protected."));
            host.act("Alice /nexusfinale recoverboss Bob");
            assertTrue(sent(host, "Alice", "failure: That player has no boss elimination to recover. PvP eliminations cannot be revived."));
            host.act("Alice /nexusfinale resume");
            assertTrue(sent(host, "Alice", "chat: Finale resumed."));

            // The King's defeat ends the boss stage: death cinematic, then the restock.
            king.die(king.damageSources().generic());
            assertEquals(FinaleState.BOSS_DEATH, data.state);
            // The 165 ticks cover the death cinematic. After it the state moves on by itself to
            // DOMAIN_RESTOCK, and participants see the restock action bar.
            host.tick(165);
            assertEquals(FinaleState.DOMAIN_RESTOCK, data.state);
            assertTrue(sent(host, "Carol", "actionbar: Restock begins."));
            host.act("Bob /enderchest");
            assertTrue(host.sentTo("Bob").stream().anyMatch(line -> line.startsWith("menu: Ender Chest")), host.sentTo("Bob")::toString);
            // From the restock, each nextstage advances exactly one stage: HARDCORE_BATTLE, then
            // FINAL_RESTOCK where teams are disbanded, then FINAL_FFA.
            host.act("Alice /nexusfinale nextstage");
            assertEquals(FinaleState.HARDCORE_BATTLE, data.state);
            host.act("Alice /nexusfinale nextstage");
            assertEquals(FinaleState.FINAL_RESTOCK, data.state);
            assertTrue(sent(host, "Dave", "actionbar: Teams disbanded."));
            host.act("Alice /nexusfinale nextstage");
            assertEquals(FinaleState.FINAL_FFA, data.state);
            host.act("Alice /nexusfinale survivors");
            assertTrue(sent(host, "Alice", "chat: Bob, Carol, Dave"));
            // With three players alive, nextstage at FINAL_FFA eliminates no one, and the state
            // stays FINAL_FFA, as the saved file shows.
            host.act("Alice /nexusfinale nextstage");
            assertTrue(sent(host, "Alice", "chat: More than two competitors remain; no automatic eliminations performed."));
        } finally {
            host.stop();
        }
        // Once the host has stopped, the event state is found in thorium-finale.json inside the
        // world folder.
        String saved = Files.readString(dir.resolve("world/thorium-finale.json"));
        assertTrue(saved.contains("\"state\": \"FINAL_FFA\""), saved);

        // A new host on the same folder reads that file back. Its status reports stage 6 with all
        // three participants still alive.
        StandInHost again = new StandInHost(null);
        MinecraftServer restarted = again.start(dir.resolve("world"));
        try {
            again.join("Alice", true);
            again.act("Alice /nexusfinale status");
            assertTrue(again.sentTo("Alice").getLast().startsWith("chat: Stage 6 — FINAL_FFA; 3/3 alive;"), again.sentTo("Alice").getLast());
            assertEquals(150.0, FinaleManager.get(restarted).data().bossDamage.values().stream().mapToDouble(Double::doubleValue).sum(), 0.5);
            // end jumps straight from FINAL_FFA to SPACESHIP_TELEPORT, and reset then clears the
            // event.
            again.act("Alice /nexusfinale end");
            assertEquals(FinaleState.SPACESHIP_TELEPORT, FinaleManager.get(restarted).data().state);
            again.act("Alice /nexusfinale reset");
            assertTrue(again.sentTo("Alice").getLast().startsWith("chat: Finale reset."), again.sentTo("Alice")::toString);
        } finally {
            again.stop();
        }
        // The renderer registrations come from loadMods and are checked after both hosts have
        // stopped, so no running server is needed for them.
        assertTrue(EntityRenderers.providers().containsKey(ModEntities.THORIUM_KING));
        assertTrue(EntityRenderers.providers().containsKey(ModEntities.COSMIC_PORTAL));
    }

    /**
     * Calls FinaleManager's rule checks directly and sets FinaleData fields by hand instead of
     * running the stages. It covers PvP, damage blocking, building, inventory locks, eliminations,
     * the opening storm and opening projectiles.
     */
    @Test
    void mixinRulesDecidePvpBuildingDamageLocksAndDeaths(@TempDir Path dir) throws Exception {
        StandInHost host = new StandInHost(null);
        MinecraftServer server = host.start(dir.resolve("world"));
        try {
            ServerPlayer bob = host.join("Bob", false);
            ServerPlayer carol = host.join("Carol", false);
            ServerPlayer dave = host.join("Dave", false);
            ServerPlayer alice = host.join("Alice", true);
            FinaleManager manager = FinaleManager.get(server);
            FinaleData data = manager.data();
            ServerLevel overworld = server.overworld();
            // Bob, Carol and Alice are registered but Dave is not, so Dave is the outsider in
            // every later check.
            manager.register(bob);
            manager.register(carol);
            manager.register(alice);
            // Registered but not started: vanilla keeps PvP, deaths and building (canHarmPlayer, die, mayInteract).
            assertEquals(FinaleManager.PvpRule.NORMAL, manager.pvpRule(bob, carol));
            assertFalse(manager.handleFatalDeath(bob, bob.damageSources().generic(), 5f));
            assertNull(FinaleDeathAudit.begin(bob, 5f));
            assertFalse(manager.allowsEventBuild(bob, overworld, BlockPos.ZERO));
            assertFalse(FinaleManager.ownsOpeningStorm(server));

            // The state and the domain point are set directly. Bob stands at the domain point and
            // Carol 5 blocks from it, and both count as inside the domain.
            data.state = FinaleState.HARDCORE_BATTLE;
            data.locations.put("domain", new FinaleLocations.Point("minecraft:overworld", 0, 64, 0));
            host.act("Bob tp 0 64 0");
            host.act("Carol tp 5 64 0");
            assertEquals(FinaleManager.PvpRule.ALLOW, manager.pvpRule(bob, carol));
            assertEquals(FinaleManager.PvpRule.BLOCK, manager.pvpRule(bob, dave), "participant against outsider");
            // blocksDamage follows pvpRule here: a participant's attack on Carol gets through, and
            // an outsider's attack is stopped.
            assertFalse(manager.blocksDamage(carol, carol.damageSources().playerAttack(bob)));
            assertTrue(manager.blocksDamage(carol, carol.damageSources().playerAttack(dave)));
            // With the domain at 0 64 0, the point 100 64 100 lies 141.4 blocks away and is
            // allowed, while 100 64 150 lies 180.3 blocks away and is refused.
            assertTrue(manager.allowsEventBuild(bob, overworld, new BlockPos(100, 64, 100)));
            assertFalse(manager.allowsEventBuild(bob, overworld, new BlockPos(100, 64, 150)), "180.3 blocks from the domain");
            // Dave is refused even at the domain point itself, because he is not registered.
            assertFalse(manager.allowsEventBuild(dave, overworld, BlockPos.ZERO));
            // A hit that hurt refreshes both fighters' combat timers (FinaleCombatActivityMixin).
            manager.pvpActivity(bob, carol);
            // After Bob's hit, Carol's combat timer is set to 120000 ms, which is two minutes.
            assertEquals(120_000L, manager.entry(carol).combatRemainingMs);
            // Inventory locks (drops, clicks, projectiles) never hold an admin.
            manager.entry(bob).protectedInventory = true;
            // Alice is registered and flagged as well, yet she stays unlocked, so being an admin
            // outweighs the flag.
            manager.entry(alice).protectedInventory = true;
            assertTrue(manager.inventoryLocked(bob));
            assertFalse(manager.inventoryLocked(alice));
            // Holding a block does not open storage for a locked player.
            overworld.setBlockAndUpdate(new BlockPos(2, 64, 0), Blocks.ENDER_CHEST.defaultBlockState());
            host.act("Bob hold dirt");
            host.act("Bob use 2 64 0");
            // With Bob's inventory locked, the host reports FAIL for his use on the ender chest.
            assertTrue(sent(host, "Bob", "use on 2 64 0: FAIL"), host.sentTo("Bob")::toString);
            // At 500 blocks out, Carol is outside the domain, so the pair falls back to BLOCK.
            host.act("Carol tp 500 64 0");
            assertEquals(FinaleManager.PvpRule.BLOCK, manager.pvpRule(bob, carol), "Carol left the domain");
            // While the event is paused, even fall damage is blocked. The flag is cleared again so
            // the later checks run unpaused.
            data.paused = true;
            assertTrue(manager.blocksDamage(bob, bob.damageSources().fall()));
            data.paused = false;

            // A fatal hit in an elimination stage eliminates instead of killing: Carol watches as a spectator.
            FinaleDeathAudit.Attempt attempt = FinaleDeathAudit.begin(carol, 30f);
            assertNotNull(attempt);
            // begin must come before handleFatalDeath, and finish comes after it with the
            // handler's result, which is true here.
            carol.setHealth(0f);
            assertTrue(manager.handleFatalDeath(carol, carol.damageSources().playerAttack(bob), 30f));
            FinaleDeathAudit.finish(carol, carol.damageSources().playerAttack(bob), true, attempt);
            assertFalse(manager.entry(carol).alive);
            // Carol is left at 1 health as a spectator instead of dying.
            assertTrue(manager.eliminated(carol) && carol.isSpectator() && carol.getHealth() == 1f);
            assertFalse(data.paused, "the transition did not fail");

            // In the boss fight a death parks the fighter as an observer and counts once.
            data.state = FinaleState.BOSS_FIGHT;
            assertFalse(manager.blocksDamage(bob, bob.damageSources().genericKill()), "forced kills reach the death handler");
            bob.setHealth(0f);
            assertTrue(manager.handleFatalDeath(bob, bob.damageSources().generic(), 40f));
            assertTrue(manager.entry(bob).bossEliminated && bob.isSpectator() && bob.getHealth() == 1f);
            // One handled death raises Bob's death count to exactly 1.
            assertEquals(1, manager.entry(bob).deaths);

            // The opening storm owns thunder; opening projectiles are removed outside the PvP window.
            data.openingStorm = true;
            assertTrue(FinaleManager.ownsOpeningStorm(server));
            data.state = FinaleState.ASCENSION;
            data.openingVersion = 2;
            // Only a participant on the opening lift floats free of the flying check.
            assertFalse(manager.openingLifting(alice));
            manager.entry(alice).openingLift = true;
            assertTrue(manager.openingLifting(alice));
            manager.entry(alice).openingLift = false;
            // A fire charge owned by Dave, who is not registered, is left alone. One owned by the
            // registered Alice is cancelled and removed from the level.
            var outsider = new InsoFireChargeEntity(overworld, dave, new ItemStack(Items.FIRE_CHARGE));
            assertFalse(manager.opening().cancelCombatEntity(outsider), "Dave takes no part");
            var charge = new InsoFireChargeEntity(overworld, alice, new ItemStack(Items.FIRE_CHARGE));
            assertTrue(manager.opening().cancelCombatEntity(charge));
            assertTrue(charge.isRemoved());
            // The storm flag and the state are reset so the event is back to not started before
            // the host stops.
            data.openingStorm = false;
            data.state = FinaleState.NOT_STARTED;
        } finally {
            host.stop();
        }
    }

    /**
     * Checks which commands FinaleManager lets a participant run and what its admin actions answer
     * once the event has begun. It then samples the King's pose without any server running.
     */
    @Test
    void participantCommandsAndKingPoseFollowTheRules(@TempDir Path dir) throws Exception {
        StandInHost host = new StandInHost(null);
        MinecraftServer server = host.start(dir.resolve("world"));
        try {
            ServerPlayer bob = host.join("Bob", false);
            FinaleManager manager = FinaleManager.get(server);
            manager.register(bob);
            // Registered but not started: every command is open.
            assertTrue(manager.commandAllowed(bob, "store"));
            manager.data().state = FinaleState.ASCENSION;
            // Once ASCENSION begins, store written with extra spaces and capitals, enderchest and
            // spawn are all refused, while nexusfinale ladder and msg stay open.
            assertFalse(manager.commandAllowed(bob, "  Store buy"));
            assertFalse(manager.commandAllowed(bob, "enderchest"));
            assertTrue(manager.commandAllowed(bob, "nexusfinale ladder"));
            assertTrue(manager.commandAllowed(bob, "msg Alice hi"));
            assertFalse(manager.commandAllowed(bob, "spawn"));
            // Once the event is under way, each of these actions returns a refusal message instead
            // of acting.
            assertEquals("Registration is closed.", manager.register(bob));
            assertEquals("The event has already started.", manager.start());
            assertEquals("Summoning is available after planet arrival.", manager.summonBoss());
            assertEquals("Generation is locked during the event.", manager.generate());
            // The state is set back so the host stops with the event not started.
            manager.data().state = FinaleState.NOT_STARTED;
        } finally {
            host.stop();
        }
        // The pose is read from the animation file: the summon action moves the bones differently over time.
        assertEquals(KingPose.PARTS.size(), KingPose.sample(5, 0.0, false).size());
        assertFalse(KingPose.sample(5, 0.0, false).equals(KingPose.sample(5, 1.0, false)));
    }
}
