/*
 * Drives a StandInHost server through scripted player actions to check admin claims. An operator
 * places the admin claim block and toggles its three flags from the screen, and those flags then
 * decide block editing, PvP and mob griefing for other players. Each step checks the lines the
 * host recorded for one player, taken through act so that output from an earlier step cannot
 * satisfy a later assertion. The first test stops the host and starts a new one on the same world
 * folder to check that the flags are read back from the saved file. The second test calls
 * AdminClaimManager directly for the PvP and mob-griefing rules, and checks storage trust through
 * commands.
 */
package com.jalsaza.claim;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import com.jalsaza.client.screen.AdminClaimScreen;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import standin.StandInHost;

class AdminClaimTest {
    /**
     * Shared start of every screen payload for the claim at 100 64 100 with radius 64; each
     * assertion appends the three flag values and the closing bracket.
     */
    private static final String PAYLOAD = "payload: thoriumsmp:admin_claim AdminClaimS2CPayload[dimension=minecraft:overworld, x=100, y=64, z=100, radius=64, ";

    /**
     * Counts the player's recorded lines before the action and returns the slice added after it;
     * for example, 5 lines before and 7 after gives the last two.
     */
    private static List<String> act(StandInHost host, String player, String action) {
        int before = host.sentTo(player).size();
        host.act(action);
        List<String> sent = host.sentTo(player);
        return sent.subList(before, sent.size());
    }

    private static void assertSent(List<String> sent, String line) {
        assertTrue(sent.contains(line), () -> "missing \"" + line + "\" in " + sent);
    }

    @Test
    void operatorPlacesTheBlockTogglesItsScreenAndItProtects(@TempDir Path dir) throws Exception {
        StandInHost host = new StandInHost(null);
        host.start(dir.resolve("world"));
        try {
            host.join("Alice", true);
            host.join("Bob", false);
            host.act("Bob hold thoriumsmp:admin_claim_block");
            // Bob is not an operator, so his placement is refused before any claim exists.
            assertSent(act(host, "Bob", "Bob place 100 64 100"), "chat: Admins only.");
            host.act("Alice hold thoriumsmp:admin_claim_block 2");
            List<String> placed = act(host, "Alice", "Alice place 100 64 100");
            assertSent(placed, "chat: Admin claim created.");
            // The borders span the center plus or minus radius 64: 100 - 64 = 36 and 100 + 64 =
            // 164 on both axes.
            assertTrue(placed.stream().anyMatch(line -> line.startsWith("payload: thoriumsmp:claim_borders")
                    && line.contains("teamName=Admin Claim, color=white, active=true, minX=36, minZ=36, maxX=164, maxZ=164")));
            // 150 is only 50 blocks from the first claim's center, which is inside its radius of
            // 64.
            assertSent(act(host, "Alice", "Alice place 150 64 100"), "chat: Too close to another admin claim.");

            // Using the block opens the screen and sends the current flags, all off for a new
            // claim.
            assertSent(act(host, "Alice", "Alice use 100 64 100"), PAYLOAD + "allowBlockBreaking=false, allowPvp=false, allowMobGriefing=false]");
            assertInstanceOf(AdminClaimScreen.class, Minecraft.getInstance().screen());
            // The payloads show how click indices map to flags: 0 is block breaking, 1 is PvP and
            // 2 is mob griefing. Each click resends the full flag set.
            assertSent(act(host, "Alice", "Alice click 0"), PAYLOAD + "allowBlockBreaking=true, allowPvp=false, allowMobGriefing=false]");
            host.act("Alice hold stone");
            assertSent(act(host, "Alice", "Alice place 110 64 110"), "place 110 64 110: SUCCESS, block now minecraft:stone");
            assertSent(act(host, "Alice", "Alice click 1"), PAYLOAD + "allowBlockBreaking=true, allowPvp=true, allowMobGriefing=false]");
            assertSent(act(host, "Alice", "Alice click 2"), PAYLOAD + "allowBlockBreaking=true, allowPvp=true, allowMobGriefing=true]");
            // Breaking is turned off again while PvP and mob griefing stay on, which is the state
            // Bob meets below and the restart reloads.
            assertSent(act(host, "Alice", "Alice click 0"), PAYLOAD + "allowBlockBreaking=false, allowPvp=true, allowMobGriefing=true]");

            assertSent(act(host, "Bob", "Bob break 110 64 110"), "actionbar: Block editing is disabled here.");
            // The claim block itself answers with the admin-only message rather than the editing
            // message.
            assertSent(act(host, "Bob", "Bob break 100 64 100"), "actionbar: Admins only.");
            host.act("Bob hold dirt");
            assertSent(act(host, "Bob", "Bob place 120 64 120"), "actionbar: Block editing is disabled here.");
        } finally {
            host.stop();
        }

        // The flags come back from the file after a restart.
        host = new StandInHost(null);
        host.start(dir.resolve("world"));
        try {
            host.join("Alice", true);
            host.join("Bob", false);
            assertTrue(host.sentTo("Alice").stream().anyMatch(line -> line.contains("teamName=Admin Claim")));
            AdminClaimManager claims = AdminClaimManager.get(host.server());
            host.act("Alice tp 100 64 100");
            host.act("Bob tp 101 64 100");
            // Both players stand inside the first claim, whose saved flags allow PvP and mob
            // griefing, so neither check blocks.
            assertFalse(claims.blocksPvP(host.player("Alice"), host.player("Bob")));
            assertFalse(claims.blocksMobGriefing(host.server().overworld(), new BlockPos(100, 64, 101), null));
            // A hit from inside a claim with PvP off is refused, though the victim stands where PvP is on.
            claims.createClaim(host.server().overworld(), new BlockPos(300, 64, 100));
            host.act("Alice tp 300 64 100");
            assertTrue(claims.blocksPvP(host.player("Alice"), host.player("Bob")));
            host.act("Alice tp 100 64 100");
            host.act("Bob hold dirt");
            // Breaking stayed off through the save, so an outsider's placement is still refused.
            assertSent(act(host, "Bob", "Bob place 120 64 120"), "actionbar: Block editing is disabled here.");
        } finally {
            host.stop();
        }
    }

    @Test
    void defaultClaimRefusesPvpMobGriefingAndUntrustedStorage(@TempDir Path dir) throws Exception {
        StandInHost host = new StandInHost(null);
        host.start(dir.resolve("world"));
        try {
            host.join("Alice", true);
            host.join("Bob", false);
            AdminClaimManager claims = AdminClaimManager.get(host.server());
            var level = host.server().overworld();
            claims.createClaim(level, new BlockPos(0, 64, 0));
            // Alice at x 200 is outside the claim around 0 0. Bob at x 64 stands exactly on its
            // edge, which radius 64 still includes.
            host.act("Alice tp 200 64 0");
            host.act("Bob tp 64 64 0");
            // Either player standing inside is enough.
            assertTrue(claims.blocksPvP(host.player("Alice"), host.player("Bob")));
            assertTrue(claims.blocksPvP(host.player("Bob"), host.player("Alice")));
            host.act("Bob tp 65 64 0");
            // At x 65 Bob is one block past the edge, and with both players outside nothing
            // blocks.
            assertFalse(claims.blocksPvP(host.player("Alice"), host.player("Bob")));
            // The corner -64, 64 still counts as inside, and the y of 10 plays no part in the
            // check.
            assertTrue(claims.blocksMobGriefing(level, new BlockPos(-64, 10, 64), null));
            // With a player passed as the source, the call is not treated as mob griefing.
            assertFalse(claims.blocksMobGriefing(level, new BlockPos(0, 64, 0), host.player("Bob")));
            assertFalse(claims.blocksMobGriefing(level, new BlockPos(0, 64, 0).offset(0, 0, 65), null));
            // The same coordinates in the Nether fall outside, because the claim belongs to the
            // overworld.
            assertFalse(claims.blocksMobGriefing(host.server().getLevel(net.minecraft.world.level.Level.NETHER), new BlockPos(0, 64, 0), null));

            // Storage inside the claim opens only for trusted players; /admin trust works on the claim the admin stands in.
            level.setBlockAndUpdate(new BlockPos(5, 64, 5), net.minecraft.world.level.block.Blocks.ENDER_CHEST.defaultBlockState());
            assertSent(act(host, "Bob", "Bob use 5 64 5"), "actionbar: Storage is protected.");
            // Alice still stands at 200 64 0, outside the claim.
            assertSent(act(host, "Alice", "Alice /admin trust Bob"), "failure: Stand inside an admin claim.");
            host.act("Alice tp 0 64 0");
            assertSent(act(host, "Alice", "Alice /admin trust Nobody"), "failure: Player must be online or whitelisted.");
            assertSent(act(host, "Alice", "Alice /admin trust Bob"), "chat: Trusted Bob.");
            assertSent(act(host, "Alice", "Alice /admin trustlist"), "chat: Trusted: Bob");
            // Once Bob is trusted, the protection message no longer appears for him.
            assertFalse(act(host, "Bob", "Bob use 5 64 5").contains("actionbar: Storage is protected."));
            assertSent(act(host, "Alice", "Alice /admin untrust Bob"), "chat: Untrusted Bob.");
            assertSent(act(host, "Bob", "Bob use 5 64 5"), "actionbar: Storage is protected.");
        } finally {
            host.stop();
        }
    }
}
