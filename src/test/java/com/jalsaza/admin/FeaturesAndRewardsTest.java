/*
 * Works the feature control screen and the player rewards screen through StandInHost with typed
 * clicks, then checks both the server state and what the screens show. Feature switches are set
 * one at a time, a whole category at a time and all at once. Malformed feature actions are sent
 * straight as payloads and must change nothing. The rewards part pays Everyone, one player and a
 * team, then sends malformed reward requests and checks each feedback text while the balances stay
 * as they were.
 */
package com.jalsaza.admin;

import static com.jalsaza.admin.AdminRuns.assertSent;
import static com.jalsaza.admin.AdminRuns.last;
import static com.jalsaza.admin.AdminRuns.run;
import static com.jalsaza.admin.AdminRuns.start;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.UUID;

import com.jalsaza.economy.ThoriumEconomyManager;
import com.jalsaza.network.payload.AdminActionC2SPayload;
import com.jalsaza.team.TeamManager;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.server.level.ServerPlayer;
import standin.StandInHost;

/** The feature control screen and the player rewards screen. */
class FeaturesAndRewardsTest {
    @Test
    void featureScreenSwitchesFeatureCategoryAndAll(@TempDir Path dir) throws Exception {
        StandInHost host = start(dir);
        try {
            // Features screen: categories at 0..5; in Teams & Claims the Team System switch is widget 6; disabling asks first.
            run(host, "join Alice op", "join Bob", "Alice /admin", "Alice click 7", "Alice click 2", "Alice click 6", "Alice click 0",
                    "Bob /team");
            // Click 7 on the admin panel opened the features screen, and the last click 0
            // confirmed turning the Team System off.
            assertEquals("failure: The team system is currently disabled.", host.sentTo("Bob").getLast());
            AdminState state = AdminState.get(host.server());
            // Only the Team System switch went off; the claims switch in the same category stays
            // on.
            assertFalse(state.isEnabled(ServerFeature.TEAMS));
            assertTrue(state.isEnabled(ServerFeature.TEAM_CLAIMS));

            // Combat category off (confirmed), then tagging does nothing; enable all brings every switch back.
            run(host, "Alice click 1", "Alice click Disable category", "Alice click 0");
            for (ServerFeature feature : ServerFeature.values()) {
                // Expected state per feature: on only if it is outside Combat, is not TEAMS and is
                // on by default, so a feature off by default stays off.
                assertEquals(feature.category() != ServerFeature.Category.COMBAT && feature != ServerFeature.TEAMS && feature.defaultEnabled(),
                        state.isEnabled(feature), feature.id());
            }
            CombatTagManager.tagPlayers(host.player("Alice"), host.player("Bob"));
            // With the Combat category off, tagging leaves Bob untagged.
            assertFalse(CombatTagManager.isTagged(host.player("Bob")));
            run(host, "Alice click Enable all");
            // Enable all switches on every feature, including any that are off by default.
            for (ServerFeature feature : ServerFeature.values()) assertTrue(state.isEnabled(feature), feature.id());
            assertTrue(last(host, "Alice", "screen: ").contains("Ender Pearl Lock: ON"), host.sentTo("Alice")::toString);

            // Unknown feature or category: nothing changes and nothing is sent.
            int before = host.sentTo("Alice").size();
            ClientPlayNetworking.send(new AdminActionC2SPayload("toggle_feature", "no_such_feature"));
            // "nowhere:false" names no category and "combat" lacks the ":value" part, so both are
            // refused like the unknown feature.
            ClientPlayNetworking.send(new AdminActionC2SPayload("set_feature_category", "nowhere:false"));
            ClientPlayNetworking.send(new AdminActionC2SPayload("set_feature_category", "combat"));
            host.flush();
            // The three added lines are only the client's own outgoing sends; no screen or reply
            // came back.
            assertEquals(before + 3, host.sentTo("Alice").size());
            assertTrue(state.isEnabled(ServerFeature.COMBAT_TAGGING));
        } finally {
            host.stop();
        }
    }

    @Test
    void rewardsScreenPaysEveryonePlayerAndTeamAndRefusesBadRequests(@TempDir Path dir) throws Exception {
        StandInHost host = start(dir);
        try {
            run(host, "join Alice op", "join Bob");
            ServerPlayer alice = host.player("Alice");
            // Alice's new team Reds holds only her, which the team reward below relies on.
            assertEquals("Created team Reds.", TeamManager.get(host.server()).createTeam(alice, "Reds", "red"));
            // Rewards screen: 0 Everyone, 1 Player, 2 Team, 3 amount; a target row must be picked before Confirm Reward.
            run(host, "Alice /admin", "Alice click 8", "Alice type 3 25", "Alice click online players", "Alice click Confirm Reward", "Alice click 0",
                    "Bob /coins");
            // The Everyone payout gave 25, so Bob, who had none before, holds 25.
            assertEquals("chat: Thorium Coins: 25", host.sentTo("Bob").getLast());
            run(host, "Alice click 1", "Alice type 3 5", "Alice click Bob", "Alice click Confirm Reward", "Alice click 0", "Bob /coins");
            // The 25 plus the 5 sent to Bob alone gives 30.
            assertEquals("chat: Thorium Coins: 30", host.sentTo("Bob").getLast());
            // Typing in the player search box filters the rows at once, and the box keeps the focus.
            run(host, "Alice click 1", "Alice type 4 bo", "Alice screen");
            // Only rows matching "bo" remain, so Bob sits right after the search box at widget 5.
            assertTrue(last(host, "Alice", "screen: ").contains("EditBox \"bo\" label=\"Search player\" (focused) | 5:Button \"Bob\" | 6:Button \"Previous\""),
                    host.sentTo("Alice")::toString);
            run(host, "Alice click 2", "Alice type 3 7", "Alice click Reds", "Alice click Confirm Reward", "Alice click 0", "Alice /coins");
            // Alice gets 7 from the team reward on top of her 25 from the Everyone payout.
            assertEquals("chat: Thorium Coins: 32", host.sentTo("Alice").getLast());
            // Bob is not in Reds, so his balance stays at 30.
            assertEquals("chat: Thorium Coins: 30", last(host, "Bob", "chat: Thorium Coins"));

            // The screen keeps Confirm inactive for an amount that is not above 0.
            run(host, "Alice type 3 -4", "Alice click online players");
            // An amount of -4 leaves Confirm inactive, so no payout can be started from the
            // screen.
            assertTrue(last(host, "Alice", "screen: ").contains("\"Confirm Reward\" (inactive)"), host.sentTo("Alice")::toString);

            // Each row holds the action, the raw value and the feedback the server must answer
            // with; player and team values take the form id:amount.
            String[][] refused = {
                    {"reward_everyone", "abc", "Reward amount must be above 0."},
                    {"reward_player", "not-a-uuid:5", "Invalid player reward request."},
                    {"reward_player", UUID.randomUUID() + ":5", "That player is not online."},
                    {"reward_player", host.player("Bob").getUUID() + ":-3", "Reward amount must be above 0."},
                    {"reward_team", "5", "Invalid team reward request."},
                    {"reward_team", UUID.randomUUID() + ":5", "That team no longer exists."}};
            for (String[] request : refused) {
                ClientPlayNetworking.send(new AdminActionC2SPayload(request[0], request[1]));
                host.flush();
                // Each refusal comes back inside a rewards payload whose feedback starts with the
                // expected text.
                assertSent(host, "Alice", "payload: thoriumsmp:player_rewards PlayerRewardsS2CPayload[feedback=" + request[2]);
            }
            // The balances equal those from before the refused requests, so none of them paid out.
            assertEquals(30.0D, ThoriumEconomyManager.getCoins(host.player("Bob")));
            assertEquals(32.0D, ThoriumEconomyManager.getCoins(alice));
        } finally {
            host.stop();
        }
    }
}
