/*
 * Exercises the economy end to end through StandInHost: each test starts a host on a temporary
 * world directory, joins players, and drives them with text action lines or direct
 * ThoriumEconomyManager calls. It then checks balances, inventories, the saved
 * thoriumsmp_economy.json file and what each player was sent. The helpers read the per-player list
 * from sentTo, where each line starts with a kind prefix such as "chat:", "payload:", "screen:" or
 * "menu:". Persistence checks stop the host before reading the file, and some start a second host
 * on the same directory to see saved state load back. Each test stops its host in a finally block,
 * so a failed assertion still shuts it down.
 */
package com.jalsaza.economy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import com.jalsaza.ThoriumSMP;
import com.jalsaza.config.ThoriumConfig;
import com.jalsaza.finale.FinaleManager;
import com.jalsaza.finale.FinaleState;
import com.jalsaza.network.payload.EconomyActionC2SPayload;
import com.jalsaza.registry.ModItems;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import standin.StandInHost;

/** Coins, store, sell bin and the strength amplifier, run through the launcher's classes. */
class EconomyTest {
    /**
     * Key of the attack damage modifier the amplifier adds; a null lookup under this key means no
     * Strength bonus is applied.
     */
    private static final Identifier AMPLIFIER_ID = ThoriumSMP.id("nexus_strength_amplifier");
    /**
     * Text form of the store screen payload up to its first varying field; tests append category,
     * unlock and balance fields and match with startsWith.
     */
    private static final String STORE_PAYLOAD = "payload: thoriumsmp:economy_screen EconomyScreenS2CPayload[screen=store, ";

    /**
     * The world sits under dir/world, so a config folder written to dir/config sits beside it, and
     * a second call on the same dir reloads what the first host saved.
     */
    private static StandInHost start(Path dir) throws Exception {
        StandInHost host = new StandInHost(null);
        host.start(dir.resolve("world"));
        return host;
    }

    /**
     * Substring match over every line sent so far, so an earlier matching line also passes; the
     * failure message lists all sent lines to help diagnosis.
     */
    private static void assertSent(StandInHost host, String player, String line) {
        List<String> sent = host.sentTo(player);
        assertTrue(sent.stream().anyMatch(l -> l.contains(line)), () -> player + " was not sent \"" + line + "\": " + sent);
    }

    /**
     * Scans from the end so the most recent matching line wins, which matters when the store
     * payload is resent after each click; throws if nothing has that prefix.
     */
    private static String last(StandInHost host, String player, String prefix) {
        List<String> sent = host.sentTo(player);
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (sent.get(i).startsWith(prefix)) return sent.get(i);
        }
        throw new AssertionError(player + " was sent no \"" + prefix + "\": " + sent);
    }

    /**
     * Sums counts over every inventory slot, so one item type split across several stacks is
     * counted as one total.
     */
    private static int count(ServerPlayer player, Item item) {
        int total = 0;
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            if (player.getInventory().getItem(i).is(item)) total += player.getInventory().getItem(i).getCount();
        }
        return total;
    }

    @Test
    void coinsShowSetRefuseAndSurviveARestart(@TempDir Path dir) throws Exception {
        StandInHost host = start(dir);
        try {
            host.join("Bob", false);
            // Only Alice joins with the flag set to true, and only her /coins set succeeds; Bob's
            // attempt is rejected as an argument error.
            host.join("Alice", true);
            host.act("Bob /coins");
            assertSent(host, "Bob", "chat: Thorium Coins: 0");
            host.act("Alice /coins set 50");
            assertSent(host, "Alice", "chat: Thorium Coins set to 50.");
            host.act("Bob /coins set 10");
            assertSent(host, "Bob", "failure: Incorrect argument for command");
            host.act("Bob /coins balance");
            // The refused set left Bob at 0, and the balance subcommand prints the same line as
            // plain /coins.
            assertEquals("chat: Thorium Coins: 0", last(host, "Bob", "chat:"));
        } finally {
            host.stop();
        }
        // Balances are saved as doubles, so 50 appears as 50.0 once the host has stopped and
        // written the file.
        assertTrue(Files.readString(dir.resolve("world/thoriumsmp_economy.json")).contains("\"coins\": 50.0"));

        StandInHost again = start(dir);
        try {
            again.join("Alice", true);
            again.act("Alice /coins");
            assertSent(again, "Alice", "chat: Thorium Coins: 50");
        } finally {
            again.stop();
        }
    }

    @Test
    void anUnreadableCoinsFileIsKeptBesideTheOneSavedOverIt(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("world/thoriumsmp_economy.json");
        Files.createDirectories(file.getParent());
        // A truncated JSON array that cannot be parsed when the host loads the file.
        Files.writeString(file, "{\"players\": [");
        StandInHost host = start(dir);
        try {
            host.join("Alice", true);
            host.act("Alice /coins set 5");
        } finally {
            host.stop();
        }
        // Saving over the unreadable file first copies it to a name beginning with the .corrupt-
        // suffix; only that prefix is relied on, not the rest of the name.
        try (var files = Files.list(file.getParent())) {
            Path copy = files.filter(path -> path.getFileName().toString().startsWith("thoriumsmp_economy.json.corrupt-"))
                    .findFirst().orElseThrow();
            assertEquals("{\"players\": [", Files.readString(copy));
        }
    }

    @Test
    void playtimeCoinsArriveAfterTheConfiguredIntervalOnlyWhileActive(@TempDir Path dir) throws Exception {
        StandInHost host = start(dir);
        Path config = dir.resolve("config/thoriumsmp.properties");
        try {
            Files.createDirectories(config.getParent());
            // Pays every 2 active seconds and treats a player as idle after 1 second without
            // activity.
            Files.writeString(config, "thorium_coins_playtime_interval_seconds=2\nthorium_coins_playtime_afk_grace_seconds=1\n");
            // Rereads the properties file so the new interval and grace apply to this host.
            ThoriumConfig.initialize();
            ServerPlayer bob = host.join("Bob", false);
            // 100 ticks are 5 seconds at 20 ticks per second, yet only one 3.5 payment arrives
            // because Bob stays still.
            host.tick(100);
            // two active seconds pay once; standing still past the grace second pays nothing more
            assertEquals(3.5D, ThoriumEconomyManager.getCoins(bob), 1e-9);
            assertSent(host, "Bob", "chat: Thanks for playing. You received 3.5 Thorium Coins.");
            // Teleporting counts as activity, so the next 40 ticks (2 seconds) pay another 3.5,
            // giving 3.5 + 3.5 = 7.0.
            host.act("Bob tp 10 64 10");
            host.tick(40);
            assertEquals(7.0D, ThoriumEconomyManager.getCoins(bob), 1e-9);
        } finally {
            // Removes the test config and rereads it so later tests run with the default settings.
            Files.deleteIfExists(config);
            ThoriumConfig.initialize();
            host.stop();
        }
    }

    @Test
    void pvpKillAndOminousVaultRewards(@TempDir Path dir) throws Exception {
        StandInHost host = start(dir);
        try {
            ServerPlayer bob = host.join("Bob", false);
            ServerPlayer alice = host.join("Alice", false);
            ServerPlayer carl = host.join("Carl", false);
            ThoriumEconomyManager economy = ThoriumEconomyManager.get(host.server());
            // Bob kills Alice; messages are only delivered on flush, so the chat check follows
            // host.flush().
            economy.onLegitimatePvpKill(bob, alice);
            host.flush();
            assertEquals(2.0D, ThoriumEconomyManager.getCoins(bob), 1e-9);
            assertSent(host, "Bob", "chat: PvP reward. You earned 2 Thorium Coins.");
            // Killing the same victim again pays nothing and sends an action bar note instead.
            economy.onLegitimatePvpKill(bob, alice);
            host.flush();
            assertSent(host, "Bob", "actionbar: Repeat kill. No Coins awarded.");
            assertEquals(2.0D, ThoriumEconomyManager.getCoins(bob), 1e-9);
            // A different victim pays the 2 Coins again: 2 + 2 = 4.0.
            economy.onLegitimatePvpKill(bob, carl);
            assertEquals(4.0D, ThoriumEconomyManager.getCoins(bob), 1e-9);

            // Vault rewards are keyed by dimension and block position; the payout is random,
            // either a jackpot or a normal amount.
            economy.recordOminousVaultReward(alice, "minecraft:overworld", new BlockPos(3, 40, 3));
            double first = ThoriumEconomyManager.getCoins(alice);
            host.flush();
            boolean jackpot = host.sentTo("Alice").stream().anyMatch(l -> l.contains("Ominous Vault jackpot."));
            // Which range applies depends on whether the jackpot message was sent.
            assertTrue(jackpot ? first >= 83.0D && first <= 162.0D : first >= 8.0D && first <= 12.0D, () -> "vault paid " + first);
            // A second claim by the same player at the same vault leaves the balance unchanged.
            economy.recordOminousVaultReward(alice, "minecraft:overworld", new BlockPos(3, 40, 3));
            assertEquals(first, ThoriumEconomyManager.getCoins(alice), 1e-9);
            // Another player can still be paid at that same vault.
            economy.recordOminousVaultReward(carl, "minecraft:overworld", new BlockPos(3, 40, 3));
            assertTrue(ThoriumEconomyManager.getCoins(carl) >= 8.0D);
        } finally {
            host.stop();
        }
        // The claimed vault is saved as dimension|x,y,z| in the economy file.
        assertTrue(Files.readString(dir.resolve("world/thoriumsmp_economy.json")).contains("minecraft:overworld|3,40,3|"));
    }

    @Test
    void storeScreenBuysCombatAndBlockOffersAndRefusesShortBalances(@TempDir Path dir) throws Exception {
        StandInHost host = start(dir);
        try {
            ServerPlayer bob = host.join("Bob", false);
            ThoriumEconomyManager.setCoins(bob, 52);
            host.act("Bob /store");
            // The store opens on the combat category with blocks still locked and shows the
            // balance of 52.0.
            assertTrue(last(host, "Bob", "payload:").startsWith(STORE_PAYLOAD + "category=combat, blocksUnlocked=false, balance=52.0"));
            assertTrue(last(host, "Bob", "screen:").contains("3:Button"), host.sentTo("Bob")::toString);
            // Button 3 sends a buy for the 16-bottle offer at 32 Coins: 52 - 32 = 20.
            host.act("Bob click 3");
            assertSent(host, "Bob", "client sends: thoriumsmp:economy_action EconomyActionC2SPayload[action=buy, target=experience_bottle_16]");
            assertTrue(last(host, "Bob", "payload:").contains("balance=20.0, lockedSeconds=0, feedback=Bought 16x "));
            assertEquals(16, count(bob, Items.EXPERIENCE_BOTTLE));
            // A second purchase needs 32 but Bob has 20, so the reply says Need 12 Coins and no
            // bottles are added.
            host.act("Bob click 3");
            assertTrue(last(host, "Bob", "payload:").contains("balance=20.0, lockedSeconds=0, feedback=Need 12 Coins."));
            assertEquals(16, count(bob, Items.EXPERIENCE_BOTTLE));

            // The blocks category button stays inactive until blocks are unlocked.
            host.act("Bob click 1");
            assertTrue(last(host, "Bob", "click:").endsWith(" is inactive"));
            // Crafting the builders guide is what unlocks the blocks category.
            ThoriumEconomyManager.get(host.server()).recordCraft(bob, new ItemStack(ModItems.BUILDERS_GUIDE));
            host.flush();
            assertSent(host, "Bob", "actionbar: Blocks unlocked.");
            // Reopening the store sends a fresh screen that reflects the unlock.
            host.act("Bob /store");
            host.act("Bob click 1");
            assertTrue(last(host, "Bob", "payload:").startsWith(STORE_PAYLOAD + "category=blocks, blocksUnlocked=true"));
            // Button 5 buys 64 stone for 6 Coins: 20 - 6 = 14.
            host.act("Bob click 5");
            assertTrue(last(host, "Bob", "payload:").contains("balance=14.0, lockedSeconds=0, feedback=Bought 64x "));
            assertEquals(64, count(bob, net.minecraft.world.level.block.Blocks.STONE.asItem()));
        } finally {
            host.stop();
        }
    }

    @Test
    void storeAndSellAreRefusedAfterPvpAndDuringAStadiumMatch(@TempDir Path dir) throws Exception {
        StandInHost host = start(dir);
        try {
            ServerPlayer bob = host.join("Bob", false);
            ServerPlayer alice = host.join("Alice", true);
            ThoriumEconomyManager.setCoins(bob, 100);
            ThoriumEconomyManager economy = ThoriumEconomyManager.get(host.server());
            // Locks the store for Bob for 30 seconds, as after PvP.
            economy.markStoreCombat(bob, 30);
            host.act("Bob /store");
            assertTrue(last(host, "Bob", "payload:").contains("balance=100.0, lockedSeconds=30"));
            // The screen still opens and shows the lock time, but button 3 is drawn inactive.
            assertTrue(last(host, "Bob", "screen:").matches(".*3:Button \"[^\"]*\" \\(inactive\\).*"), host.sentTo("Bob")::toString);
            // Sending the buy action directly gets past the inactive button, yet the server still
            // refuses it and keeps the balance at 100.
            ClientPlayNetworking.send(new EconomyActionC2SPayload("buy", "cobweb_8"));
            host.flush();
            assertTrue(last(host, "Bob", "payload:").contains("feedback=Store locked after PvP. Wait 30 seconds."));
            assertEquals(100.0D, ThoriumEconomyManager.getCoins(bob), 1e-9);
            // The sell bin checks the same lock and opens no menu.
            host.act("Bob /sell");
            assertSent(host, "Bob", "actionbar: Store locked after PvP. Wait 30 seconds.");
            assertEquals("menu: none", sendMenu(host, "Bob"));

            // the chest store (ThoriumStoreMenu) buys through purchase and is closed by the same lock
            ServerPlayer carl = host.join("Carl", false);
            // Carl has 0 Coins, so taking slot 0, the 32-Coin bottle offer, is refused and the
            // chest store closes.
            carl.openMenu(new SimpleMenuProvider((id, inventory, player) -> new ThoriumStoreMenu(id, inventory, carl,
                    ThoriumEconomyManager.storeOffers()), Component.literal("Store")));
            host.act("Carl slot 0");
            assertSent(host, "Carl", "actionbar: Need 32 Coins.");
            assertSent(host, "Carl", "menu closed: Store");
            // With 40 Coins the purchase succeeds and slot 22 shows the remaining 40 - 32 = 8.
            ThoriumEconomyManager.setCoins(carl, 40);
            carl.openMenu(new SimpleMenuProvider((id, inventory, player) -> new ThoriumStoreMenu(id, inventory, carl,
                    ThoriumEconomyManager.storeOffers()), Component.literal("Store")));
            host.act("Carl slot 0");
            assertEquals(16, count(carl, Items.EXPERIENCE_BOTTLE));
            assertTrue(carl.containerMenu instanceof ThoriumStoreMenu);
            assertEquals("Thorium Coins: 8", carl.containerMenu.getSlot(22).getItem().getHoverName().getString());
            // Marking combat while the chest store is open closes it on the next flush.
            economy.markStoreCombat(carl, 5);
            host.flush();
            assertFalse(carl.containerMenu instanceof ThoriumStoreMenu);
            assertSent(host, "Carl", "actionbar: Store locked after PvP. Wait 5 seconds.");

            // a live stadium match locks the store and the sell bin for its fighters
            for (String line : List.of("Alice tp 0 64 0", "Alice /stadium setup claim pos1", "Alice tp 60 80 60",
                    "Alice /stadium setup claim pos2", "Alice tp 20 64 20", "Alice /stadium setup battle pos1",
                    "Alice tp 40 70 40", "Alice /stadium setup battle pos2", "Alice tp 5 64 5", "Alice /stadium setup exit red",
                    "Alice tp 55 64 55", "Alice /stadium setup exit blue", "Alice hold thoriumsmp:stadium_red_button",
                    "Alice place 5 64 6", "Alice hold thoriumsmp:stadium_blue_button", "Alice place 55 64 56",
                    "Alice /stadium open", "Alice tp 5 64 5", "Alice /stadium join red", "Carl tp 55 64 55",
                    "Carl /stadium join blue", "Alice tp 25 64 25", "Carl tp 30 64 30", "Alice /stadium match start 1",
                    "Carl /sell", "Alice /store")) {
                // Builds a stadium, puts Alice on red and Carl on blue, starts a 1v1 match, then
                // tries the sell bin and the store during it.
                host.act(line);
            }
            assertSent(host, "Alice", "1v1 match countdown started.");
            assertSent(host, "Carl", "actionbar: Store locked during your match.");
            assertSent(host, "Alice", "actionbar: Store locked during your match.");
            assertEquals("menu: none", sendMenu(host, "Carl"));
        } finally {
            host.stop();
        }
    }

    /**
     * Asks the host for the open menu and returns the latest menu line, which reads "menu: none"
     * when nothing is open.
     */
    private static String sendMenu(StandInHost host, String name) {
        host.act(name + " menu");
        return last(host, name, "menu:");
    }

    @Test
    void sellBinDepositsShowsThePendingValueAndPays(@TempDir Path dir) throws Exception {
        StandInHost host = start(dir);
        try {
            ServerPlayer bob = host.join("Bob", false);
            // Slot 54 in the sell screen is the held diamond stack in Bob's inventory, after the
            // bin's own slots.
            host.act("Bob hold diamond 5");
            host.act("Bob /sell");
            assertTrue(last(host, "Bob", "screen:").contains("slots: 54=minecraft:diamond x5"), host.sentTo("Bob")::toString);
            // Shift-clicking moves the stack into bin slot 0, which prices it at 60, 12 per
            // diamond.
            host.act("Bob slot 54 shift");
            assertTrue(last(host, "Bob", "menu:").endsWith(" slots: 0=minecraft:diamond x5"));
            ThoriumSellMenu bin = (ThoriumSellMenu) bob.containerMenu;
            assertEquals(60.0D, bin.pendingValue(), 1e-9);
            // Button 0 sells everything in the bin, pays the pending value and empties it.
            host.act("Bob click 0");
            assertSent(host, "Bob", "actionbar: Sold 5 items for 60 Thorium Coins.");
            assertEquals(60.0D, ThoriumEconomyManager.getCoins(bob), 1e-9);
            assertEquals(0.0D, bin.pendingValue(), 1e-9);
            assertEquals(0, count(bob, Items.DIAMOND));
            // Clicking sell with an empty bin only prompts the player to place items first.
            host.act("Bob click 0");
            assertSent(host, "Bob", "actionbar: Place items into Sell first.");

            // protected blades stay out; unsold items come back when the bin closes
            host.act("Bob hold thoriumsmp:thorium_blade");
            // The blade is refused by canSellStack, so the pending value stays 0.
            host.act("Bob slot 54 shift");
            assertEquals(0.0D, bin.pendingValue(), 1e-9);
            host.act("Bob hold iron_ingot 10");
            host.act("Bob slot 54 shift");
            // Ten iron ingots price at 4.5, 0.45 each.
            assertEquals(4.5D, bin.pendingValue(), 1e-9);
            // Closing returns the unsold ingots to the inventory and pays nothing.
            host.act("Bob close");
            assertEquals(10, count(bob, Items.IRON_INGOT));
            assertEquals(60.0D, ThoriumEconomyManager.getCoins(bob), 1e-9);
            assertFalse(ThoriumEconomyManager.canSellStack(new ItemStack(ModItems.THORIUM_BLADE)));
            ItemStack worn = new ItemStack(Items.DIAMOND_SWORD);
            worn.setDamageValue(worn.getMaxDamage() / 2);
            // A sword at half durability sells for half the price of a new one, within 0.01.
            assertEquals(ThoriumEconomyManager.sellPrice(new ItemStack(Items.DIAMOND_SWORD)) / 2, ThoriumEconomyManager.sellPrice(worn), 0.01D);
        } finally {
            host.stop();
        }
    }

    @Test
    void amplifierUnlocksKillStreakStrengthByTheConfiguredTiers(@TempDir Path dir) throws Exception {
        StandInHost host = start(dir);
        try {
            ServerPlayer bob = host.join("Bob", false);
            ServerPlayer alice = host.join("Alice", false);
            ThoriumEconomyManager economy = ThoriumEconomyManager.get(host.server());
            // Alice's five kills come before she has the amplifier, so she gets no modifier.
            for (int kill = 0; kill < 5; kill++) economy.onLegitimatePvpKill(alice, bob);
            host.tick(20);
            assertEquals(null, alice.getAttribute(Attributes.ATTACK_DAMAGE).getModifier(AMPLIFIER_ID));

            host.act("Bob hold thoriumsmp:nexus_strength_amplifier");
            // Using the item unlocks the amplifier and consumes it from the hand.
            host.act("Bob use");
            assertSent(host, "Bob", "use: SUCCESS");
            assertSent(host, "Bob", "chat: Amplifier unlocked. PvP streaks give Strength.");
            assertTrue(bob.getMainHandItem().isEmpty());
            host.act("Bob hold thoriumsmp:nexus_strength_amplifier");
            // A second use is refused and leaves the held item in place.
            host.act("Bob use");
            assertSent(host, "Bob", "actionbar: Strength Amplifier is already unlocked.");
            assertEquals(1, bob.getMainHandItem().getCount());

            // Four kills stay below the first tier, so no modifier yet.
            for (int kill = 0; kill < 4; kill++) economy.onLegitimatePvpKill(bob, alice);
            assertEquals(null, bob.getAttribute(Attributes.ATTACK_DAMAGE).getModifier(AMPLIFIER_ID));
            // The fifth kill reaches the first tier and adds a modifier of 1.5.
            economy.onLegitimatePvpKill(bob, alice);
            host.flush();
            assertSent(host, "Bob", "chat: Amplifier milestone: 5 PvP kill streak. Strength 0.5 active for while you stay alive.");
            AttributeModifier modifier = bob.getAttribute(Attributes.ATTACK_DAMAGE).getModifier(AMPLIFIER_ID);
            assertEquals(1.5D, modifier.amount(), 1e-9);
            // Three more kills make a streak of 8, the next tier, raising the modifier to 3.0.
            for (int kill = 0; kill < 3; kill++) economy.onLegitimatePvpKill(bob, alice);
            host.flush();
            assertSent(host, "Bob", "chat: Amplifier milestone: 8 PvP kill streak. Strength 1 active for 12h.");
            assertEquals(3.0D, bob.getAttribute(Attributes.ATTACK_DAMAGE).getModifier(AMPLIFIER_ID).amount(), 1e-9);

            // Death resets the streak and removes the modifier, but the unlock itself is kept and
            // saved.
            economy.onPlayerDeath(bob);
            host.flush();
            assertSent(host, "Bob", "chat: Amplifier reset. Streak and Strength lost.");
            assertEquals(null, bob.getAttribute(Attributes.ATTACK_DAMAGE).getModifier(AMPLIFIER_ID));
        } finally {
            host.stop();
        }
        assertTrue(Files.readString(dir.resolve("world/thoriumsmp_economy.json")).contains("\"amplifierUnlocked\": true"));
    }

    @Test
    void finaleParticipantsPayTheStoreMultiplierDuringARestock(@TempDir Path dir) throws Exception {
        StandInHost host = start(dir);
        try {
            ServerPlayer bob = host.join("Bob", false);
            ServerPlayer carol = host.join("Carol", false);
            ThoriumEconomyManager.setCoins(bob, 100);
            FinaleManager finale = FinaleManager.get(host.server());
            // Only registered finale participants are charged the multiplier, and only while the
            // finale state is DOMAIN_RESTOCK.
            finale.register(bob);
            finale.data().state = FinaleState.DOMAIN_RESTOCK;
            host.act("Bob /store");
            // The bottle offer costs 96 here, three times its plain 32.
            assertTrue(last(host, "Bob", "payload:").contains("StoreEntry[id=experience_bottle_16, itemId=minecraft:experience_bottle, count=16, price=96.0]"));
            host.act("Bob click 3");
            // Buying at 96 leaves 100 - 96 = 4.
            assertTrue(last(host, "Bob", "payload:").contains("balance=4.0, lockedSeconds=0, feedback=Bought 16x "));
            // Players outside the finale pay the plain price.
            assertEquals(32.0D, ThoriumEconomyManager.get(host.server()).createEconomyPayload(carol, "store", "").storeEntries().getFirst().price(), 1e-9);
        } finally {
            host.stop();
        }
    }
}
