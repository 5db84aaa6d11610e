/*
 * Checks how ThoriumConfig reads, repairs and writes config/thoriumsmp.properties in each host's
 * folder. Each test starts a StandInHost, writes or edits the file and calls
 * ThoriumConfig.initialize. It then asserts on the values the accessors return, on the effect in
 * gameplay or commands, and on the text saved back. The finally blocks stop the host and then
 * restore the defaults, so values set in one test do not carry into the next in the same JVM.
 */
package com.jalsaza.config;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

import com.jalsaza.finale.FinaleConfig;
import com.jalsaza.finale.boss.KingDamage;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.server.players.NameAndId;
import standin.StandInHost;

/**
 * config/thoriumsmp.properties. Mods load once per JVM, so each test points ThoriumConfig at its own start's
 * config folder by calling initialize (what the next start's onInitialize does), and restores the defaults afterwards.
 */
class ThoriumConfigTest {
    /**
     * Loads the file with java.util.Properties through a UTF-8 reader, which is how the saved
     * config is compared.
     */
    private static Properties read(Path file) throws Exception {
        Properties properties = new Properties();
        try (Reader reader = Files.newBufferedReader(file)) {
            properties.load(reader);
        }
        return properties;
    }

    /**
     * Deletes the file before initialize, so that initialize writes fresh defaults and the static
     * values return to them.
     */
    private static void restoreDefaults(Path file) throws Exception {
        Files.deleteIfExists(file);
        ThoriumConfig.initialize();
    }

    @Test
    void defaultsAreWrittenAndAnEditedFileIsUsedOnTheNextStart(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("config/thoriumsmp.properties");
        StandInHost host = new StandInHost(null);
        host.start(dir.resolve("world"));
        try {
            ThoriumConfig.initialize();
            Properties written = read(file);
            // Values are saved as text, with doubles in Java's form such as 3300.0.
            assertEquals("1800", written.getProperty("thorium_coins_playtime_interval_seconds"));
            assertEquals("3.5", written.getProperty("thorium_coins_playtime_amount"));
            assertEquals("3300.0", written.getProperty("finale.war_seconds"));
            assertEquals("true", written.getProperty("finale.replace_blades"));
            assertEquals("2", written.getProperty("finale.king_balance_version"));
            host.join("Bob", false);
            host.act("Bob /nexusfinale status");
            // Bob is not an operator and not yet an extra admin, so the status subcommand is
            // unavailable to him.
            assertTrue(host.sentTo("Bob").contains("failure: Incorrect argument for command"), host.sentTo("Bob")::toString);
        } finally {
            host.stop();
        }

        Properties edited = read(file);
        edited.setProperty("thorium_coins_playtime_interval_seconds", "2");
        edited.setProperty("thorium_coins_playtime_amount", "1.5");
        // The UUID is padded and uppercased, so its acceptance below shows that the entry is
        // trimmed and compared without regard to case.
        edited.setProperty("finale.additional_admin_uuids", " " + NameAndId.offlineId("Bob").toString().toUpperCase() + " ");
        edited.setProperty("finale.slam_damage", "50");
        try (var writer = Files.newBufferedWriter(file)) {
            edited.store(writer, null);
        }
        StandInHost again = new StandInHost(null);
        again.start(dir.resolve("world"));
        try {
            ThoriumConfig.initialize();
            again.join("Bob", false);
            // 50 ticks are 2.5 seconds, which passes the 2-second interval, so one reward of 1.5
            // coins is paid.
            again.tick(50);
            assertTrue(again.sentTo("Bob").contains("chat: Thanks for playing. You received 1.5 Thorium Coins."), again.sentTo("Bob")::toString);
            again.act("Bob /nexusfinale status");
            // Now that Bob is listed as an extra admin, he gets the status reply.
            assertTrue(again.sentTo("Bob").stream().anyMatch(line -> line.startsWith("chat: NOT_STARTED;")), again.sentTo("Bob")::toString);
            assertEquals(50.0F, KingDamage.raw(KingDamage.Attack.SLAM, 0));
            // A valid edited value is kept in the saved file and is not reset.
            assertEquals("2", read(file).getProperty("thorium_coins_playtime_interval_seconds"));
        } finally {
            again.stop();
            restoreDefaults(file);
        }
    }

    @Test
    void aFileThatCannotBeReadIsNotSavedOver(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("config/thoriumsmp.properties");
        // The byte 0xff cannot occur in UTF-8, so reading this file fails.
        byte[] notUtf8 = {'a', '=', (byte) 0xff, '\n'};
        StandInHost host = new StandInHost(null);
        host.start(dir.resolve("world"));
        try {
            Files.write(file, notUtf8);
            ThoriumConfig.initialize();
            // The byte-for-byte check shows that the unreadable file was left as it was.
            assertArrayEquals(notUtf8, Files.readAllBytes(file));
        } finally {
            host.stop();
            restoreDefaults(file);
        }
    }

    @Test
    void valuesAreClampedOrFallBackAndTheFileHoldsWhatIsUsed(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("config/thoriumsmp.properties");
        StandInHost host = new StandInHost(null);
        host.start(dir.resolve("world"));
        try {
            Files.writeString(file, String.join("\n",
                    "thorium_coins_playtime_interval_seconds=-5",
                    "thorium_coins_playtime_afk_grace_seconds=soon",
                    "thorium_coins_ominous_vault_jackpot_chance=7",
                    "nexus_strength_amplifier_max_strength=",
                    "nexus_strength_amplifier_tiers=9:2:60;bad;3:x:1;0:1:5",
                    "thorium_coins_ladder_multipliers=4-2:2;1:3;oops:1",
                    "thorium_store_prices=cobweb_8:abc;golden_apple_1:-4;cooked_beef_32:12.5",
                    ""));
            ThoriumConfig.initialize();
            // -5 is clamped up to 0 and 7 down to 1.0. The unparsable grace and the empty strength
            // fall back to 300 and 3.5.
            assertEquals(0, ThoriumConfig.playtimeRewardIntervalSeconds());
            assertEquals(300, ThoriumConfig.playtimeAfkGraceSeconds());
            assertEquals(1.0D, ThoriumConfig.ominousVaultJackpotChance());
            assertEquals(3.5D, ThoriumConfig.amplifierMaxStrength());
            // invalid tier entries are skipped, the rest sorted by streak (a streak below 1 becomes 1)
            assertEquals(List.of(new ThoriumConfig.AmplifierTier(1, 1.0D, 5L), new ThoriumConfig.AmplifierTier(9, 2.0D, 60L)),
                    ThoriumConfig.amplifierTiers());
            // "4-2" becomes rank 4 only; rank 0 and unlisted ranks keep 1.0
            assertEquals(3.0D, ThoriumConfig.ladderCoinMultiplier(1));
            // From 4-2:2;1:3;oops:1, the oops entry is dropped, leaving rank 1 at 3.0 and rank 4
            // at 2.0. Rank 2 lies between them and keeps 1.0.
            assertEquals(1.0D, ThoriumConfig.ladderCoinMultiplier(2));
            assertEquals(2.0D, ThoriumConfig.ladderCoinMultiplier(4));
            assertEquals(1.0D, ThoriumConfig.ladderCoinMultiplier(0));
            // storePrice returns the caller's fallback when the price does not parse, clamps -4 to
            // 0 and keeps 12.5.
            assertEquals(45.0D, ThoriumConfig.storePrice("cobweb_8", 45.0D));
            assertEquals(0.0D, ThoriumConfig.storePrice("golden_apple_1", 28.0D));
            assertEquals(12.5D, ThoriumConfig.storePrice("cooked_beef_32", 10.0D));

            Properties saved = read(file);
            // The saved file holds the values in use rather than what was typed: clamped numbers,
            // defaults for bad entries, and lists rewritten in sorted order.
            assertEquals("0", saved.getProperty("thorium_coins_playtime_interval_seconds"));
            assertEquals("300", saved.getProperty("thorium_coins_playtime_afk_grace_seconds"));
            // The jackpot chance is written back as 1, while the finale doubles below keep their
            // .0.
            assertEquals("1", saved.getProperty("thorium_coins_ominous_vault_jackpot_chance"));
            assertEquals("1:1:5;9:2:60", saved.getProperty("nexus_strength_amplifier_tiers"));
            assertEquals("1:3;4:2", saved.getProperty("thorium_coins_ladder_multipliers"));

            // every tier entry invalid: the built-in three tiers are used
            Files.writeString(file, "nexus_strength_amplifier_tiers=x;y\n");
            ThoriumConfig.initialize();
            // The built-in tiers have kill streaks of 5, 8 and 15.
            assertEquals(List.of(5, 8, 15), ThoriumConfig.amplifierTiers().stream().map(ThoriumConfig.AmplifierTier::killStreak).toList());
        } finally {
            host.stop();
            restoreDefaults(file);
        }
    }

    @Test
    void finaleValuesMigrateOnceAndAreClampedInTheSavedFile(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("config/thoriumsmp.properties");
        StandInHost host = new StandInHost(null);
        host.start(dir.resolve("world"));
        try {
            // an old file: no version markers, old defaults in place except the edited slam damage
            Files.writeString(file, String.join("\n",
                    "finale.boss_melee_damage=22.0",
                    "finale.slam_damage=25",
                    "finale.skyfall_cooldown_ticks=360",
                    "finale.war_seconds=3000",
                    "finale.boss_attack_range=20",
                    "finale.boss_health=NaN",
                    "finale.replace_blades=yes",
                    ""));
            // The file has no version markers, so initialize migrates it.
            ThoriumConfig.initialize();
            Properties saved = read(file);
            // 22.0 is moved to the reference value, while the slam damage of 25 differs from the
            // old default and is kept as 25.0.
            assertEquals(Double.toString(KingDamage.referenceRaw(1.5D)), saved.getProperty("finale.boss_melee_damage"));
            assertEquals("25.0", saved.getProperty("finale.slam_damage"));
            // The earlier values are replaced: 360 by 640.0, 3000 by 3300.0 and 20 by 16.0. NaN is
            // not accepted and becomes 18000.0.
            assertEquals("640.0", saved.getProperty("finale.skyfall_cooldown_ticks"));
            assertEquals("3300.0", saved.getProperty("finale.war_seconds"));
            assertEquals("16.0", saved.getProperty("finale.boss_attack_range"));
            assertEquals("18000.0", saved.getProperty("finale.boss_health"));
            // The migration writes the version marker, so the next start does not migrate again.
            assertEquals("2", saved.getProperty("finale.stage_system_version"));
            // "yes" is not read as true, so blade replacement is off.
            assertFalse(FinaleConfig.replaceBlades());
            assertEquals(3300, FinaleConfig.seconds("war", 1));

            // with the markers present, an old default typed back in stays
            saved.setProperty("finale.war_seconds", "3000");
            saved.setProperty("finale.boss_melee_damage", "22");
            try (var writer = Files.newBufferedWriter(file)) {
                saved.store(writer, null);
            }
            ThoriumConfig.initialize();
            // With the marker present, 3000 stays and the war lasts 3000 seconds; the melee damage
            // of 22 stays as well.
            assertEquals(3000, FinaleConfig.seconds("war", 1));
            assertEquals(22.0F, KingDamage.raw(KingDamage.Attack.MELEE, 0));
            // This file sets no extra admin UUIDs, so a random UUID is not an admin.
            assertFalse(FinaleConfig.extraAdmin(UUID.randomUUID()));
        } finally {
            host.stop();
            restoreDefaults(file);
        }
    }
}
