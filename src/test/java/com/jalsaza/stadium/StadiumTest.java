/*
 * Exercises the stadium end to end through StandInHost. Players run commands, teleport, place and
 * use blocks, click menu slots and attack, and the tests read the lines recorded as sent to them.
 * The stadium helper builds the same layout for every test, queueAndStart puts one player on each
 * side and starts a 1v1, and saw checks for an exact line. Some tests also call StadiumManager's
 * static hooks directly with a level, positions and entities, and use host.tick to run past the
 * countdown. Each test stops its host in finally; the last one restarts on the same world
 * directory to check what was saved.
 */
package com.jalsaza.stadium;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import com.jalsaza.block.StadiumScreenBlockEntity;
import com.jalsaza.economy.ThoriumEconomyManager;
import com.jalsaza.entity.StadiumNpcEntity;
import com.jalsaza.network.payload.NpcEditC2SPayload;
import com.jalsaza.registry.ModBlocks;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import standin.StandInHost;

/** The stadium, driven through the stand-in launcher classes. */
class StadiumTest {
    /**
     * Fixed id given to Owen when he joins. The tests expect Owen to run the owner-only trust
     * commands that Alice is refused.
     */
    static final UUID OWNER = UUID.fromString("00000000-0000-4000-8000-000000000001");

    /** Claim 0..40, battle zone 10..30 at y 64, all five controls placed, exits set, stadium open. */
    static StandInHost stadium(Path dir) throws Exception {
        StandInHost host = new StandInHost(null);
        host.start(dir.resolve("world"));
        host.join("Alice", true);
        // Order matters: the claim corners come first, because later battle corners, exits and
        // controls are refused outside the claim. Each tp sets Alice's position, which the setup
        // command that follows uses. Each "setup button" is followed by holding and placing that
        // control, which records where it sits.
        for (String line : List.of("tp 0 64 0", "/stadium setup claim pos1", "tp 40 64 40", "/stadium setup claim pos2",
                "tp 10 64 10", "/stadium setup battle pos1", "tp 30 64 30", "/stadium setup battle pos2",
                "/stadium setup button red", "hold thoriumsmp:stadium_red_button", "place 8 64 10",
                "/stadium setup button blue", "hold thoriumsmp:stadium_blue_button", "place 32 64 30",
                "/stadium setup button start", "hold thoriumsmp:stadium_start_button", "place 5 64 20",
                "/stadium setup button cleanup", "hold thoriumsmp:stadium_cleanup_button", "place 5 64 22",
                "/stadium setup button repair", "hold thoriumsmp:stadium_repair_station", "place 5 64 25",
                "tp 3 64 3", "/stadium setup exit red", "tp 37 64 37", "/stadium setup exit blue", "/stadium open")) {
            host.act("Alice " + line);
        }
        // The host is returned running with Alice joined, so each caller must stop it.
        return host;
    }

    /** Bob (red) and Carl (blue) queue at their buttons and a 1v1 is started. */
    static void queueAndStart(StandInHost host) {
        // Bob and Carl join from these spots. setUpRefusalsAndQueueRules shows that joining red
        // from 10,64,20 is refused with a hint to use the locker room button.
        host.act("Bob tp 10 64 10");
        host.act("Bob /stadium join red");
        host.act("Carl tp 30 64 30");
        host.act("Carl /stadium join blue");
        // The number is the players needed on each side, so 1 starts a 1v1.
        host.act("Alice /stadium match start 1");
    }

    static boolean saw(StandInHost host, String who, String line) {
        // Compares whole lines for equality against everything sent so far, not prefixes. Tests
        // that need a prefix stream the lines themselves.
        return host.sentTo(who).contains(line);
    }

    @Test
    void setUpByCommandsButtonsAndClaimBlockMenu(@TempDir Path dir) throws Exception {
        StandInHost host = stadium(dir);
        try {
            assertTrue(saw(host, "Alice", "actionbar: Red locker button set to 8, 64, 10."), host.sentTo("Alice")::toString);
            assertTrue(saw(host, "Alice", "actionbar: Repair station set to 5, 64, 25."));
            // Block breaking turned on here shows up later as "Block breaking: ON" in the status
            // line.
            host.act("Alice /stadium settings blockbreaking on");
            host.act("Alice tp 6 64 8");
            host.act("Alice hold thoriumsmp:stadium_claim_block");
            host.act("Alice place 6 64 6");
            // Using the placed claim block opens the Stadium Settings menu and makes that block
            // the control block shown in status.
            host.act("Alice use 6 64 6");
            assertTrue(host.sentTo("Alice").stream().anyMatch(l -> l.startsWith("menu: Stadium Settings slots: 0=minecraft:villager_spawn_egg")));
            host.act("Alice slot 15");
            host.act("Alice slot 21");
            host.act("Alice close");
            // After clicking slots 15 and 21 and closing the menu, the selected duel size is 2v2.
            assertTrue(saw(host, "Alice", "actionbar: 2v2 is now the selected duel size."));
            host.join("Owen", true, OWNER);
            host.join("Bob", false);
            host.act("Owen /stadium trust Bob");
            host.act("Owen /stadium trusted");
            assertTrue(saw(host, "Owen", "chat: Trusted stadium players: Bob."));
            host.act("Alice /stadium status");
            // The claim was set at y 64 but spans y -64 to 319, so it covers the full world height
            // while the battle zone stays at y 64. The single trusted player is Bob, and the
            // control block is the claim block placed at 6,64,6.
            assertTrue(saw(host, "Alice", "chat: Stadium claim: 0,-64,0 to 40,319,40 | Battle zone: 10,64,10 to 30,64,30 | Access: open"
                    + " | Queue: 0 red, 0 blue | Match: none | Borders: ON | Mob spawning: OFF | Block breaking: ON | Keep items: ON"
                    + " | Duel size: 2v2 | Gates: 0 | Trusted players: 1 | Control block: 6, 64, 6 | Recovery records: 0."),
                    host.sentTo("Alice")::toString);
            host.act("Owen /stadium untrust Bob");
            host.act("Owen /stadium untrust Bob");
            // A second untrust of the same name is not silent; it reports that the player is not
            // trusted.
            assertTrue(saw(host, "Owen", "chat: Player is not trusted."));
        } finally {
            host.stop();
        }
    }

    @Test
    void setUpRefusalsAndQueueRules(@TempDir Path dir) throws Exception {
        StandInHost host = stadium(dir);
        try {
            host.join("Bob", false);
            host.act("Bob /stadium setup claim pos1");
            // A setup command from Bob fails at the command level, with a "failure:" line rather
            // than a chat reply.
            assertTrue(host.sentTo("Bob").stream().anyMatch(l -> l.startsWith("failure: ")), host.sentTo("Bob")::toString);
            host.act("Bob tp 10 64 20");
            host.act("Bob /stadium join red");
            assertTrue(saw(host, "Bob", "chat: Use the button inside the Red locker room to join that side."));
            host.act("Alice /stadium close");
            host.act("Bob tp 10 64 10");
            host.act("Bob /stadium join red");
            assertTrue(saw(host, "Bob", "chat: The stadium is currently closed."));
            host.act("Alice /stadium open");
            host.act("Bob /stadium join red");
            // A second join of the same side leaves the queue, so joining works as a toggle.
            host.act("Bob /stadium join red");
            assertTrue(saw(host, "Bob", "chat: You left the Red queue."));
            host.act("Alice /stadium trust Bob");
            // Alice is refused trust even though she set up the stadium.
            assertTrue(saw(host, "Alice", "chat: Stadium owner only."));

            host.act("Alice tp 0 64 0");
            host.act("Alice /stadium setup battle pos1");
            host.act("Alice tp 1500 64 1500");
            host.act("Alice /stadium setup battle pos2");
            // Corners 0,0 and 1500,1500 span 1501 x 1501 = 2,253,001 floor blocks, which is over
            // the 2 million limit, so corner 2 is refused.
            assertTrue(saw(host, "Alice", "chat: Battle zone corner 2 set to 1500, 64, 1500. Battle zone limit: 2 million floor blocks."));
            host.act("Alice tp 45 64 45");
            host.act("Alice /stadium setup battle pos2");
            // At 45,64,45 the zone would pass the claim's 0..40 range, so this corner is refused
            // too.
            assertTrue(saw(host, "Alice", "chat: Battle zone corner 2 set to 45, 64, 45. Battle zone must fit inside the stadium claim."));
            host.act("Alice /stadium setup exit red");
            // Alice is still at 45,64,45, outside the claim, so the exit is refused.
            assertTrue(saw(host, "Alice", "chat: Set locker points inside the stadium claim."));
            host.act("Alice /stadium setup button blue");
            host.act("Alice hold thoriumsmp:stadium_blue_button");
            host.act("Alice place 45 64 44");
            // Controls placed outside the claim are refused in the same way.
            assertTrue(saw(host, "Alice", "chat: Place controls inside the stadium claim."));
            host.act("Alice /stadium match start 1");
            // After the refused corners, the match will not start, and the reply lists the setup
            // it requires.
            assertTrue(saw(host, "Alice", "chat: Set claim, battle zone and both locker points."), host.sentTo("Alice")::toString);
        } finally {
            host.stop();
        }
    }

    @Test
    void matchKnockOutScoresAndReturnsKeptItems(@TempDir Path dir) throws Exception {
        StandInHost host = stadium(dir);
        try {
            // Keep items is on, so Carl's three golden apples should come back after he is knocked
            // out.
            host.act("Alice /stadium settings keepitems on");
            host.act("Alice /stadium scoreboard give block");
            host.act("Alice hold thoriumsmp:stadium_scoreboard_block");
            // The scoreboard block at 28,64,35 is read at the end of the test for the match score.
            host.act("Alice place 28 64 35");
            host.join("Bob", false);
            host.join("Carl", false);
            host.act("Carl hold golden_apple 3");
            queueAndStart(host);
            assertTrue(saw(host, "Alice", "chat: 1v1 match countdown started."));
            host.act("Bob hold thoriumsmp:thorium_blade");
            // 200 ticks, ten seconds at 20 ticks a second, runs out the countdown, after which
            // "Fight!" is sent.
            host.tick(200);
            assertTrue(saw(host, "Carl", "chat: Fight!"));
            host.act("Bob attack Carl");
            // Waiting 11 ticks lets the second hit land after the vanilla hurt cooldown of the
            // first.
            host.tick(11);
            host.act("Bob attack Carl");
            assertTrue(saw(host, "Alice", "chat: Carl was knocked out."), host.sentTo("Alice")::toString);
            assertTrue(saw(host, "Alice", "chat: Red side won the stadium match."));
            var carl = host.player("Carl");
            // A knockout does not kill: Carl is back at full 20 health, keeps his apples, and is
            // moved to the blue exit at 37,64,37.
            assertEquals(20.0F, carl.getHealth());
            assertTrue(carl.getInventory().contains(s -> s.is(Items.GOLDEN_APPLE) && s.getCount() == 3));
            assertEquals(new BlockPos(37, 64, 37), carl.blockPosition());
            // Twenty more ticks pass before the screen block is read, so the score has time to
            // reach it.
            host.tick(20);
            var screen = (StadiumScreenBlockEntity) host.server().overworld().getBlockEntity(new BlockPos(28, 64, 35));
            assertEquals(new StadiumScore(1, 0, List.of("Bob"), List.of("Carl"), "RED WINS"), screen.score());
        } finally {
            host.stop();
        }
    }

    @Test
    void cancelForfeitAndPvpRules(@TempDir Path dir) throws Exception {
        StandInHost host = stadium(dir);
        try {
            host.join("Bob", false);
            host.join("Carl", false);
            queueAndStart(host);
            var manager = StadiumManager.get(host.server());
            var bob = host.player("Bob");
            var carl = host.player("Carl");
            // During the countdown, PvP between the two fighters is still blocked.
            assertEquals(StadiumManager.PvpRule.BLOCK, manager.pvpRule(bob, carl));
            assertEquals("Stadium PvP begins when the countdown ends.", manager.pvpBlockedMessage());
            host.act("Alice /stadium match cancel");
            assertTrue(saw(host, "Alice", "chat: Match cancelled. Inventories unchanged."), host.sentTo("Alice")::toString);

            host.act("Alice /stadium match start 1");
            // After the cancel the queues are empty, so starting again is refused until both
            // players queue again.
            assertTrue(saw(host, "Alice", "chat: This match needs 1 online players on each side."));
            host.act("Bob hold golden_apple 2");
            queueAndStart(host);
            host.tick(200);
            assertEquals(StadiumManager.PvpRule.ALLOW, manager.pvpRule(bob, carl));
            host.act("Bob tp 3 64 10");
            // 3,64,10 is outside the 10..30 battle zone, so PvP between the fighters is blocked
            // again.
            assertEquals(StadiumManager.PvpRule.BLOCK, manager.pvpRule(bob, carl));
            host.act("Bob tp 10 64 10");
            host.act("Bob /stadium repair");
            assertTrue(saw(host, "Bob", "chat: Repair station locked during your match."));
            host.act("Bob /stadium leave");
            // Leaving during a live match forfeits it: Bob's golden apples are dropped and the
            // blue side wins.
            assertTrue(saw(host, "Bob", "chat: Match forfeited. Items dropped."), host.sentTo("Bob")::toString);
            assertTrue(saw(host, "Carl", "chat: Blue side won the stadium match."));
            assertFalse(bob.getInventory().contains(s -> s.is(Items.GOLDEN_APPLE)));
            host.act("Bob /stadium leave");
            assertTrue(saw(host, "Bob", "chat: Not queued."));
            host.act("Alice /stadium cleanup");
            host.tick(20);
            // "Stadium Cleared" is checked only after a second cleanup, 20 ticks after the first.
            host.act("Alice /stadium cleanup");
            assertTrue(saw(host, "Alice", "chat: Stadium Cleared"));
        } finally {
            host.stop();
        }
    }

    @Test
    void aForfeitInTheCountdownOfA2v2LeavesTheOthersToFight(@TempDir Path dir) throws Exception {
        StandInHost host = stadium(dir);
        try {
            host.join("Bob", false);
            host.join("Carl", false);
            host.join("Dan", false);
            host.join("Eve", false);
            // Dan and Eve queue first, one block away from the spots Bob and Carl use.
            host.act("Dan tp 11 64 10");
            host.act("Dan /stadium join red");
            host.act("Eve tp 29 64 30");
            host.act("Eve /stadium join blue");
            host.act("Bob tp 10 64 10");
            host.act("Bob /stadium join red");
            host.act("Carl tp 30 64 30");
            host.act("Carl /stadium join blue");
            host.act("Alice /stadium match start 2");
            // Dan leaves during the 2v2 countdown. The 220 ticks pass the 200-tick countdown, and
            // the match still goes live for the three who remain.
            host.act("Dan /stadium leave");
            host.tick(220);
            assertTrue(saw(host, "Bob", "chat: The stadium match is now live."), host.sentTo("Bob")::toString);
        } finally {
            host.stop();
        }
    }

    @Test
    void mixinHooksRecordArenaChangesAndKeepMatchProjectilesInTheClaim(@TempDir Path dir) throws Exception {
        StandInHost host = stadium(dir);
        try {
            ServerLevel level = host.server().overworld();
            BlockPos floor = new BlockPos(20, 64, 20);
            BlockPos web = new BlockPos(21, 64, 20);
            // Flag 3 is the vanilla block-update plus notify-clients combination. A stone floor
            // and a cobweb are placed inside the battle zone before the match starts.
            level.setBlock(floor, Blocks.STONE.defaultBlockState(), 3);
            level.setBlock(web, Blocks.COBWEB.defaultBlockState(), 3);
            host.join("Bob", false);
            host.join("Carl", false);
            queueAndStart(host);
            host.tick(200);
            // a fighter's water bucket turns stone into water: the hook remembers the stone
            StadiumManager.beforeBlockChange(level, floor, Blocks.WATER.defaultBlockState());
            level.setBlock(floor, Blocks.WATER.defaultBlockState(), 3);
            BlockPos placedWeb = new BlockPos(22, 64, 20);
            // This cobweb replaces air, so the record is air and restoring it removes the web.
            StadiumManager.beforeBlockChange(level, placedWeb, Blocks.COBWEB.defaultBlockState());
            level.setBlock(placedWeb, Blocks.COBWEB.defaultBlockState(), 3);

            var bob = host.player("Bob");
            // Packet and item hooks: a live fighter drops nothing, uses no crafting grid or storage, and
            // his dropped items vanish; explosions spare the claim during the match and the controls always.
            assertTrue(StadiumManager.blocksMatchItemDrop(bob));
            assertFalse(StadiumManager.blocksMatchItemDrop(host.player("Alice")));
            // In the vanilla inventory menu, slot 3 is in the 2x2 crafting grid and slot 20 is in
            // the main inventory, so only slot 3 is blocked.
            assertTrue(StadiumManager.blocksMatchContainerClick(bob, 3), "the inventory's crafting grid");
            assertFalse(StadiumManager.blocksMatchContainerClick(bob, 20));
            var dropped = new net.minecraft.world.entity.item.ItemEntity(level, 20.5, 65, 20.5, new ItemStack(Items.ARROW));
            dropped.setThrower(bob);
            assertTrue(StadiumManager.shouldDiscardMatchItem(dropped));
            var manager = StadiumManager.get(host.server());
            // Explosions are blocked at 20,64,20 inside the claim but not at 60,64,60 outside it.
            assertTrue(manager.blocksExplosion(level, new BlockPos(20, 64, 20), null));
            assertFalse(manager.blocksExplosion(level, new BlockPos(60, 64, 60), null));
            var inside = new com.jalsaza.entity.InsoFireChargeEntity(level, bob, new ItemStack(Items.FIRE_CHARGE));
            inside.setPos(20.5, 65, 20.5);
            var outside = new com.jalsaza.entity.InsoFireChargeEntity(level, bob, new ItemStack(Items.FIRE_CHARGE));
            outside.setPos(60.5, 65, 60.5);
            // A charge inside the claim is kept and tagged as a stadium projectile. One outside
            // the claim is reported and removed.
            assertFalse(StadiumManager.tickMatchProjectile(inside));
            assertTrue(inside.entityTags().contains("thoriumsmp_stadium_projectile"));
            assertTrue(StadiumManager.tickMatchProjectile(outside));
            assertTrue(outside.isRemoved());

            host.act("Bob /stadium leave");
            // Bob's forfeit ends the match and restores the recorded states: the stone comes back,
            // the original cobweb stays and the placed one becomes air.
            assertEquals(Blocks.STONE, level.getBlockState(floor).getBlock());
            assertEquals(Blocks.COBWEB, level.getBlockState(web).getBlock());
            assertTrue(level.getBlockState(placedWeb).isAir());
            // once the match is over a tagged projectile is discarded wherever it flies
            inside.setPos(20.5, 65, 20.5);
            // Once the match is over, the tagged charge is discarded even inside the claim.
            assertTrue(StadiumManager.tickMatchProjectile(inside));
            assertFalse(StadiumManager.blocksMatchItemDrop(bob));
            assertFalse(StadiumManager.shouldDiscardMatchItem(dropped));
            host.act("Alice /stadium settings blockbreaking on");
            // With no match and block breaking on, explosions reach the arena floor, but the start
            // button at 5,64,20 is still protected.
            assertFalse(manager.blocksExplosion(level, new BlockPos(20, 64, 20), null));
            assertTrue(manager.blocksExplosion(level, new BlockPos(5, 64, 20), null), "the start button");
            var plain = new com.jalsaza.entity.InsoFireChargeEntity(level, bob, new ItemStack(Items.FIRE_CHARGE));
            // A charge that never got the stadium tag is left alone.
            assertFalse(StadiumManager.tickMatchProjectile(plain));
        } finally {
            host.stop();
        }
    }

    @Test
    void scoreboardsSmokeRepairShopAndNpcEditor(@TempDir Path dir) throws Exception {
        StandInHost host = stadium(dir);
        try {
            host.act("Alice /stadium scoreboard give small");
            host.act("Alice /stadium scoreboard give large");
            host.act("Alice /stadium smoke give");
            host.act("Alice hold stone 64");
            // Builds a stone wall seven wide and three high at z 39, x 0..6 and y 64..66, for the
            // wall scoreboard.
            for (int x = 0; x <= 6; x++) for (int y = 64; y <= 66; y++) host.act("Alice place " + x + " " + y + " 39");
            host.act("Alice hold thoriumsmp:stadium_wall_scoreboard");
            host.act("Alice place 3 64 39 up");
            // Placing on the top face is refused; the wall scoreboard needs a side face.
            assertTrue(saw(host, "Alice", "actionbar: Place against a wall."));
            host.act("Alice place 3 64 39 north");
            ServerLevel level = host.server().overworld();
            // Placed against the north face, the spot is 3,64,38, and the board reaches 1,66,38,
            // two blocks across and two up from that spot.
            assertTrue(level.getBlockState(new BlockPos(1, 66, 38)).is(ModBlocks.STADIUM_WALL_SCOREBOARD));
            host.act("Alice hold thoriumsmp:stadium_large_scoreboard");
            host.act("Alice place 20 64 35");
            // The large scoreboard placed at 20,64,35 reaches 17,67,35, three blocks across and
            // three up.
            assertTrue(level.getBlockState(new BlockPos(17, 67, 35)).is(ModBlocks.STADIUM_SCOREBOARD_BLOCK));
            host.act("Alice hold thoriumsmp:stadium_smoke_machine");
            host.act("Alice place 3 64 30");
            host.act("Alice use 3 64 30");
            // A single use turns the smoke machine off, so it starts out on when placed.
            assertTrue(saw(host, "Alice", "actionbar: Smoke machine off."));

            host.act("Alice tp 5 64 23");
            // 5,64,23 is two blocks from the repair station at 5,64,25, so the repair menu opens
            // here. Slot 14 costs more coins than Alice has.
            host.act("Alice /stadium repair");
            host.act("Alice slot 14");
            assertTrue(host.sentTo("Alice").stream().anyMatch(l -> l.startsWith("actionbar: You need ") && l.endsWith(" more Thorium Coins for that.")));
            host.act("Alice /coins set 50");
            var alice = host.player("Alice");
            var shield = new ItemStack(Items.SHIELD);
            // A shield with 300 damage in hotbar slot 8 is repaired by menu slot 10 for 2 coins
            // out of the 50.
            shield.setDamageValue(300);
            alice.getInventory().setItem(8, shield);
            host.act("Alice slot 10");
            assertTrue(saw(host, "Alice", "actionbar: All damaged equipment was repaired for 2 Thorium Coins."), host.sentTo("Alice")::toString);
            assertEquals(0, alice.getInventory().getItem(8).getDamageValue());
            host.act("Alice slot 12");
            // Menu slot 12 gives 16 experience bottles.
            assertTrue(alice.getInventory().contains(s -> s.is(Items.EXPERIENCE_BOTTLE) && s.getCount() == 16));
            host.act("Alice close");
            host.act("Alice tp 30 64 5");
            host.act("Alice /stadium repair");
            // At 30,64,5, away from the station, the repair command is refused.
            assertTrue(saw(host, "Alice", "chat: Use the stadium repair station."));

            host.act("Alice /stadium npc give showcase");
            host.act("Alice /stadium npc give crowd");
            host.act("Alice hold thoriumsmp:showcase_npc");
            host.act("Alice place 15 64 30");
            host.act("Alice hold thoriumsmp:stadium_crowd");
            host.act("Alice place 12 64 30");
            host.act("Alice tp 15.5 64 27");
            host.act("Alice interact thoriumsmp:showcase_npc");
            // The editor opens with the skin name box focused, holding the defaults Steve and
            // Showcase.
            assertTrue(saw(host, "Alice", "screen: Showcase NPC | 0:EditBox \"Steve\" label=\"Skin Username\" (focused)"
                    + " | 1:EditBox \"Showcase\" label=\"Display Name\" | 2:Button \"Save\" | 3:Button \"Done\""), host.sentTo("Alice")::toString);
            host.act("Alice type 0 Notch");
            host.act("Alice type 1 Hall of Fame");
            host.act("Alice click Save");
            var npc = level.getEntitiesOfClass(StadiumNpcEntity.class, alice.getBoundingBox().inflate(8),
                    StadiumNpcEntity::isShowcase).getFirst();
            assertEquals("Notch", npc.profile().name().orElseThrow());
            assertEquals("Hall of Fame", npc.label());
            // a bad skin name sent past the screen's own check is refused by the server
            StadiumNpcManager.get(host.server()).edit(alice, new NpcEditC2SPayload(npc.getUUID(), "no way!", "X"));
            host.flush();
            assertTrue(host.sentTo("Alice").stream().anyMatch(l -> l.contains("feedback=Enter a valid Minecraft username.")));
            assertEquals("Hall of Fame", npc.label());
            host.act("Alice close");
            host.act("Alice /stadium npc remove");
            assertTrue(saw(host, "Alice", "chat: NPC removed."));
            assertTrue(npc.isRemoved());
        } finally {
            host.stop();
        }
    }

    @Test
    void stadiumAndCrowdSurviveARestart(@TempDir Path dir) throws Exception {
        StandInHost host = stadium(dir);
        String status;
        try {
            host.act("Alice /stadium settings mobspawning on");
            host.act("Alice /stadium npc give crowd");
            host.act("Alice hold thoriumsmp:stadium_crowd");
            host.act("Alice place 12 64 30");
            host.act("Alice /stadium status");
            // The status line is saved before stopping so it can be compared after the restart.
            status = host.sentTo("Alice").getLast();
        } finally {
            host.stop();
        }
        // The crowd is saved to a JSON file in the world directory, including its x of 12.
        assertTrue(Files.readString(dir.resolve("world/thoriumsmp_stadium_crowd.json")).contains("\"x\": 12"));
        // A new host on the same world directory loads whatever the first run saved.
        StandInHost again = new StandInHost(null);
        again.start(dir.resolve("world"));
        try {
            again.join("Alice", true);
            again.act("Alice /stadium status");
            // The whole status line must match the one before the restart, including mob spawning
            // on.
            assertEquals(status, again.sentTo("Alice").getLast());
            assertTrue(status.contains("Mob spawning: ON"), status);
            // Exactly one crowd entry is loaded back.
            assertEquals(1, StadiumNpcManager.get(again.server()).crowdCount());
        } finally {
            again.stop();
        }
    }
}
