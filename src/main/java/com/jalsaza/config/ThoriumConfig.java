/*
 * Loads server tuning values from thoriumsmp.properties in the Fabric config directory into static
 * fields, then writes the cleaned-up values back to the file. Until initialize runs, every getter
 * returns the built-in default from its field initializer. Each value goes through a read helper
 * that falls back to a default on missing, blank or unparseable text and keeps numbers in range.
 * Each value is then formatted back into the same Properties, so a saved file lists every key this
 * class knows. Tier and ladder strings become sorted, unmodifiable record lists, while store
 * prices stay raw text and are parsed on each lookup.
 */
package com.jalsaza.config;

import com.jalsaza.ThoriumSMP;
import com.jalsaza.finale.FinaleConfig;
import com.jalsaza.util.AtomicFiles;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import net.fabricmc.loader.api.FabricLoader;

public final class ThoriumConfig
{
    private static final int DEFAULT_INSO_FIRE_CHARGE_COOLDOWN_TICKS = 200;
    private static final String FILE_NAME = "thoriumsmp.properties";
    private static final String INSO_FIRE_CHARGE_COOLDOWN_KEY = "inso_fire_charge_cooldown_ticks";
    private static final String AMPLIFIER_NAME_KEY = "nexus_strength_amplifier_name";
    private static final String AMPLIFIER_TIERS_KEY = "nexus_strength_amplifier_tiers";
    private static final String AMPLIFIER_MAX_STRENGTH_KEY = "nexus_strength_amplifier_max_strength";
    private static final String AMPLIFIER_HIGHER_RANK_STREAK_BONUS_KEY = "nexus_strength_amplifier_higher_rank_streak_bonus";
    private static final String AMPLIFIER_IMPORTANT_RANK_CUTOFF_KEY = "nexus_strength_amplifier_important_rank_cutoff";
    private static final String AMPLIFIER_IMPORTANT_RANK_STREAK_BONUS_KEY = "nexus_strength_amplifier_important_rank_streak_bonus";
    private static final String AMPLIFIER_DEATH_STAT_STREAK_PENALTY_KEY = "nexus_strength_amplifier_death_stat_streak_penalty";
    private static final String COIN_PLAYTIME_AMOUNT_KEY = "thorium_coins_playtime_amount";
    private static final String COIN_PLAYTIME_INTERVAL_SECONDS_KEY = "thorium_coins_playtime_interval_seconds";
    private static final String COIN_PLAYTIME_AFK_GRACE_SECONDS_KEY = "thorium_coins_playtime_afk_grace_seconds";
    private static final String COIN_PVP_KILL_REWARD_KEY = "thorium_coins_pvp_kill_reward";
    private static final String COIN_PVP_STREAK_REWARD_KEY = "thorium_coins_pvp_streak_reward";
    private static final String COIN_PVP_HIGH_RANK_REWARD_KEY = "thorium_coins_pvp_high_rank_reward";
    private static final String COIN_PVP_HIGH_RANK_CUTOFF_KEY = "thorium_coins_pvp_high_rank_cutoff";
    private static final String COIN_PVP_SAME_VICTIM_COOLDOWN_SECONDS_KEY = "thorium_coins_same_victim_cooldown_seconds";
    private static final String COIN_PVP_LADDER_MULTIPLIERS_KEY = "thorium_coins_ladder_multipliers";
    private static final String COIN_VAULT_BASE_REWARD_KEY = "thorium_coins_ominous_vault_base_reward";
    private static final String COIN_VAULT_RANDOM_MIN_KEY = "thorium_coins_ominous_vault_random_min";
    private static final String COIN_VAULT_RANDOM_MAX_KEY = "thorium_coins_ominous_vault_random_max";
    private static final String COIN_VAULT_JACKPOT_CHANCE_KEY = "thorium_coins_ominous_vault_jackpot_chance";
    private static final String COIN_VAULT_JACKPOT_MIN_KEY = "thorium_coins_ominous_vault_jackpot_min";
    private static final String COIN_VAULT_JACKPOT_MAX_KEY = "thorium_coins_ominous_vault_jackpot_max";
    private static final String STORE_POST_COMBAT_COOLDOWN_SECONDS_KEY = "thorium_store_post_combat_cooldown_seconds";
    private static final String STORE_PRICES_KEY = "thorium_store_prices";
    private static final String DEFAULT_AMPLIFIER_NAME = "Nexus Strength Amplifier";
    /**
     * Each tier is killStreak:strength:durationSeconds, with tiers joined by semicolons; these
     * three match the fallback list in parseAmplifierTiers, where 43200 is 12 * 3600 and 28800 is
     * 8 * 3600.
     */
    private static final String DEFAULT_AMPLIFIER_TIERS = "5:0.5:0;8:1.0:43200;15:1.5:28800";
    /**
     * Each entry is a rank or minRank-maxRank range, a colon and a multiplier, so by default ranks
     * 1 to 3 get 1.5 and ranks 4 to 10 get 1.2.
     */
    private static final String DEFAULT_LADDER_MULTIPLIERS = "1-3:1.50;4-10:1.20";
    /**
     * Entries are id:price pairs separated by semicolons and matched by exact id in storePrice;
     * the text is kept as-is rather than parsed into a map.
     */
    private static final String DEFAULT_STORE_PRICES = "experience_bottle_16:32;cobweb_8:45;golden_apple_1:28;golden_carrot_16:16;cooked_beef_32:10;diamond_sword_1:80;diamond_axe_1:75;diamond_pickaxe_1:70;diamond_shovel_1:45;diamond_hoe_1:45;diamond_helmet_1:90;diamond_chestplate_1:130;diamond_leggings_1:110;diamond_boots_1:80";

    /**
     * These initializers give the getters usable values before initialize runs, and initialize
     * reassigns every one of them.
     */
    private static int insoFireChargeCooldownTicks = DEFAULT_INSO_FIRE_CHARGE_COOLDOWN_TICKS;
    private static String amplifierName = DEFAULT_AMPLIFIER_NAME;
    /**
     * The default string is parsed during class initialization; parseAmplifierTiers touches no
     * other static state here and only uses the logger when it meets a bad entry.
     */
    private static List<AmplifierTier> amplifierTiers = parseAmplifierTiers(DEFAULT_AMPLIFIER_TIERS);
    private static double amplifierMaxStrength = 3.5D;
    private static int amplifierHigherRankStreakBonus = 0;
    private static int amplifierImportantRankCutoff = 10;
    private static int amplifierImportantRankStreakBonus = 0;
    private static double amplifierDeathStatStreakPenalty = 0.0D;
    private static double playtimeCoinAmount = 3.5D;
    private static int playtimeRewardIntervalSeconds = 1800;
    private static int playtimeAfkGraceSeconds = 300;
    private static double pvpKillCoinReward = 2.0D;
    private static double pvpStreakCoinReward = 5.0D;
    private static double pvpHighRankCoinReward = 10.0D;
    private static int pvpHighRankCutoff = 10;
    private static int sameVictimCoinCooldownSeconds = 1800;
    private static List<LadderMultiplier> ladderCoinMultipliers = parseLadderMultipliers(DEFAULT_LADDER_MULTIPLIERS);
    private static double ominousVaultBaseReward = 8.0D;
    private static double ominousVaultRandomMin = 0.0D;
    private static double ominousVaultRandomMax = 4.0D;
    private static double ominousVaultJackpotChance = 0.03D;
    private static double ominousVaultJackpotMin = 75.0D;
    private static double ominousVaultJackpotMax = 150.0D;
    private static int storePostCombatCooldownSeconds = 60;
    private static String storePrices = DEFAULT_STORE_PRICES;

    private ThoriumConfig()
    {
    }

    /**
     * Reads the file if it exists, reassigns every field from it, writes each value back into the
     * same Properties, passes them to FinaleConfig.load and then saves. A missing file leaves
     * properties empty, so every field takes its default and the save creates the file with all
     * keys.
     */
    public static void initialize()
    {
        final Path path = FabricLoader.getInstance().getConfigDir().resolve(FILE_NAME);
        final Properties properties = new Properties();
        // Marks an unreadable file so the save at the end is skipped and the file on disk is not
        // replaced by defaults.
        boolean readFailed = false;
        if (Files.exists(path))
        {
            // Files.newBufferedReader decodes UTF-8; any key in the file that this class does not
            // read stays in properties and is written back by the save.
            try (final Reader reader = Files.newBufferedReader(path))
            {
                properties.load(reader);
            }
            catch (final IOException exception)
            {
                ThoriumSMP.LOGGER.warn("Could not read {}; using defaults.", path, exception);
                readFailed = true;
            }
        }

        // Each read falls back to its default for a missing or blank key and for text that fails
        // to parse; integers below zero become 0, and doubles are clamped to the given bounds, so
        // a jackpot chance of 1.5 becomes 1.0.
        insoFireChargeCooldownTicks = readPositiveInt(properties, INSO_FIRE_CHARGE_COOLDOWN_KEY, DEFAULT_INSO_FIRE_CHARGE_COOLDOWN_TICKS);
        amplifierName = readString(properties, AMPLIFIER_NAME_KEY, DEFAULT_AMPLIFIER_NAME);
        // Tier and ladder strings are parsed here and formatted again below, so the file ends up
        // in the standard form; for example, '8:1.00:43200' is saved as '8:1:43200'.
        amplifierTiers = parseAmplifierTiers(readString(properties, AMPLIFIER_TIERS_KEY, DEFAULT_AMPLIFIER_TIERS));
        amplifierMaxStrength = readDouble(properties, AMPLIFIER_MAX_STRENGTH_KEY, 3.5D, 0.0D, 100.0D);
        amplifierHigherRankStreakBonus = readPositiveInt(properties, AMPLIFIER_HIGHER_RANK_STREAK_BONUS_KEY, 0);
        amplifierImportantRankCutoff = readPositiveInt(properties, AMPLIFIER_IMPORTANT_RANK_CUTOFF_KEY, 10);
        amplifierImportantRankStreakBonus = readPositiveInt(properties, AMPLIFIER_IMPORTANT_RANK_STREAK_BONUS_KEY, 0);
        amplifierDeathStatStreakPenalty = readDouble(properties, AMPLIFIER_DEATH_STAT_STREAK_PENALTY_KEY, 0.0D, 0.0D, 100.0D);
        playtimeCoinAmount = readDouble(properties, COIN_PLAYTIME_AMOUNT_KEY, 3.5D, 0.0D, 1_000_000.0D);
        playtimeRewardIntervalSeconds = readPositiveInt(properties, COIN_PLAYTIME_INTERVAL_SECONDS_KEY, 1800);
        playtimeAfkGraceSeconds = readPositiveInt(properties, COIN_PLAYTIME_AFK_GRACE_SECONDS_KEY, 300);
        pvpKillCoinReward = readDouble(properties, COIN_PVP_KILL_REWARD_KEY, 2.0D, 0.0D, 1_000_000.0D);
        pvpStreakCoinReward = readDouble(properties, COIN_PVP_STREAK_REWARD_KEY, 5.0D, 0.0D, 1_000_000.0D);
        pvpHighRankCoinReward = readDouble(properties, COIN_PVP_HIGH_RANK_REWARD_KEY, 10.0D, 0.0D, 1_000_000.0D);
        pvpHighRankCutoff = readPositiveInt(properties, COIN_PVP_HIGH_RANK_CUTOFF_KEY, 10);
        sameVictimCoinCooldownSeconds = readPositiveInt(properties, COIN_PVP_SAME_VICTIM_COOLDOWN_SECONDS_KEY, 1800);
        ladderCoinMultipliers = parseLadderMultipliers(readString(properties, COIN_PVP_LADDER_MULTIPLIERS_KEY, DEFAULT_LADDER_MULTIPLIERS));
        ominousVaultBaseReward = readDouble(properties, COIN_VAULT_BASE_REWARD_KEY, 8.0D, 0.0D, 1_000_000.0D);
        ominousVaultRandomMin = readDouble(properties, COIN_VAULT_RANDOM_MIN_KEY, 0.0D, 0.0D, 1_000_000.0D);
        ominousVaultRandomMax = readDouble(properties, COIN_VAULT_RANDOM_MAX_KEY, 4.0D, 0.0D, 1_000_000.0D);
        ominousVaultJackpotChance = readDouble(properties, COIN_VAULT_JACKPOT_CHANCE_KEY, 0.03D, 0.0D, 1.0D);
        ominousVaultJackpotMin = readDouble(properties, COIN_VAULT_JACKPOT_MIN_KEY, 75.0D, 0.0D, 1_000_000.0D);
        ominousVaultJackpotMax = readDouble(properties, COIN_VAULT_JACKPOT_MAX_KEY, 150.0D, 0.0D, 1_000_000.0D);
        storePostCombatCooldownSeconds = readPositiveInt(properties, STORE_POST_COMBAT_COOLDOWN_SECONDS_KEY, 60);
        storePrices = readString(properties, STORE_PRICES_KEY, DEFAULT_STORE_PRICES);

        // Writing the checked values back means a bad entry is corrected in the file, so '-5' for
        // a tick count is saved as '0' and non-numeric text is replaced by its default.
        properties.setProperty(INSO_FIRE_CHARGE_COOLDOWN_KEY, Integer.toString(insoFireChargeCooldownTicks));
        properties.setProperty(AMPLIFIER_NAME_KEY, amplifierName);
        properties.setProperty(AMPLIFIER_TIERS_KEY, formatAmplifierTiers(amplifierTiers));
        properties.setProperty(AMPLIFIER_MAX_STRENGTH_KEY, formatDouble(amplifierMaxStrength));
        properties.setProperty(AMPLIFIER_HIGHER_RANK_STREAK_BONUS_KEY, Integer.toString(amplifierHigherRankStreakBonus));
        properties.setProperty(AMPLIFIER_IMPORTANT_RANK_CUTOFF_KEY, Integer.toString(amplifierImportantRankCutoff));
        properties.setProperty(AMPLIFIER_IMPORTANT_RANK_STREAK_BONUS_KEY, Integer.toString(amplifierImportantRankStreakBonus));
        properties.setProperty(AMPLIFIER_DEATH_STAT_STREAK_PENALTY_KEY, formatDouble(amplifierDeathStatStreakPenalty));
        properties.setProperty(COIN_PLAYTIME_AMOUNT_KEY, formatDouble(playtimeCoinAmount));
        properties.setProperty(COIN_PLAYTIME_INTERVAL_SECONDS_KEY, Integer.toString(playtimeRewardIntervalSeconds));
        properties.setProperty(COIN_PLAYTIME_AFK_GRACE_SECONDS_KEY, Integer.toString(playtimeAfkGraceSeconds));
        properties.setProperty(COIN_PVP_KILL_REWARD_KEY, formatDouble(pvpKillCoinReward));
        properties.setProperty(COIN_PVP_STREAK_REWARD_KEY, formatDouble(pvpStreakCoinReward));
        properties.setProperty(COIN_PVP_HIGH_RANK_REWARD_KEY, formatDouble(pvpHighRankCoinReward));
        properties.setProperty(COIN_PVP_HIGH_RANK_CUTOFF_KEY, Integer.toString(pvpHighRankCutoff));
        properties.setProperty(COIN_PVP_SAME_VICTIM_COOLDOWN_SECONDS_KEY, Integer.toString(sameVictimCoinCooldownSeconds));
        properties.setProperty(COIN_PVP_LADDER_MULTIPLIERS_KEY, formatLadderMultipliers(ladderCoinMultipliers));
        properties.setProperty(COIN_VAULT_BASE_REWARD_KEY, formatDouble(ominousVaultBaseReward));
        properties.setProperty(COIN_VAULT_RANDOM_MIN_KEY, formatDouble(ominousVaultRandomMin));
        properties.setProperty(COIN_VAULT_RANDOM_MAX_KEY, formatDouble(ominousVaultRandomMax));
        properties.setProperty(COIN_VAULT_JACKPOT_CHANCE_KEY, formatDouble(ominousVaultJackpotChance));
        properties.setProperty(COIN_VAULT_JACKPOT_MIN_KEY, formatDouble(ominousVaultJackpotMin));
        properties.setProperty(COIN_VAULT_JACKPOT_MAX_KEY, formatDouble(ominousVaultJackpotMax));
        properties.setProperty(STORE_POST_COMBAT_COOLDOWN_SECONDS_KEY, Integer.toString(storePostCombatCooldownSeconds));
        properties.setProperty(STORE_PRICES_KEY, storePrices);
        // FinaleConfig.load receives the same Properties before the save, so whatever it leaves in
        // them is written to the file as well.
        FinaleConfig.load(properties);

        if (!readFailed)
        {
            save(path, properties);
        }
    }

    public static int insoFireChargeCooldownTicks()
    {
        return insoFireChargeCooldownTicks;
    }

    public static String amplifierName()
    {
        return amplifierName;
    }

    /**
     * The returned list is unmodifiable, sorted by killStreak in ascending order and never empty,
     * as guaranteed by parseAmplifierTiers.
     */
    public static List<AmplifierTier> amplifierTiers()
    {
        return amplifierTiers;
    }

    public static double amplifierMaxStrength()
    {
        return amplifierMaxStrength;
    }

    public static int amplifierHigherRankStreakBonus()
    {
        return amplifierHigherRankStreakBonus;
    }

    public static int amplifierImportantRankCutoff()
    {
        return amplifierImportantRankCutoff;
    }

    public static int amplifierImportantRankStreakBonus()
    {
        return amplifierImportantRankStreakBonus;
    }

    public static double amplifierDeathStatStreakPenalty()
    {
        return amplifierDeathStatStreakPenalty;
    }

    public static double playtimeCoinAmount()
    {
        return playtimeCoinAmount;
    }

    public static int playtimeRewardIntervalSeconds()
    {
        return playtimeRewardIntervalSeconds;
    }

    public static int playtimeAfkGraceSeconds()
    {
        return playtimeAfkGraceSeconds;
    }

    public static double pvpKillCoinReward()
    {
        return pvpKillCoinReward;
    }

    public static double pvpStreakCoinReward()
    {
        return pvpStreakCoinReward;
    }

    public static double pvpHighRankCoinReward()
    {
        return pvpHighRankCoinReward;
    }

    public static int pvpHighRankCutoff()
    {
        return pvpHighRankCutoff;
    }

    public static int sameVictimCoinCooldownSeconds()
    {
        return sameVictimCoinCooldownSeconds;
    }

    /**
     * Returns the multiplier of the first range that contains rank, scanning in ascending minRank
     * order, so overlapping ranges resolve to the one that starts lower. Ranks of 0 or less, and
     * ranks outside every range, get 1.0. With the defaults, rank 2 gives 1.5, rank 5 gives 1.2
     * and rank 11 gives 1.0.
     */
    public static double ladderCoinMultiplier(final int rank)
    {
        if (rank <= 0)
        {
            return 1.0D;
        }

        for (final LadderMultiplier multiplier : ladderCoinMultipliers)
        {
            if (rank >= multiplier.minRank() && rank <= multiplier.maxRank())
            {
                return multiplier.multiplier();
            }
        }

        return 1.0D;
    }

    public static double ominousVaultBaseReward()
    {
        return ominousVaultBaseReward;
    }

    public static double ominousVaultRandomMin()
    {
        return ominousVaultRandomMin;
    }

    public static double ominousVaultRandomMax()
    {
        return ominousVaultRandomMax;
    }

    public static double ominousVaultJackpotChance()
    {
        return ominousVaultJackpotChance;
    }

    public static double ominousVaultJackpotMin()
    {
        return ominousVaultJackpotMin;
    }

    public static double ominousVaultJackpotMax()
    {
        return ominousVaultJackpotMax;
    }

    public static int storePostCombatCooldownSeconds()
    {
        return storePostCombatCooldownSeconds;
    }

    /**
     * Scans the raw price text on every call and returns the first entry whose id matches exactly,
     * with negative prices raised to 0. An entry with a bad number is logged and the scan moves on
     * to later entries, and defaultPrice is returned when nothing matches. With the defaults,
     * 'golden_apple_1' yields 28.
     */
    public static double storePrice(final String id, final double defaultPrice)
    {
        for (final String entry : storePrices.split(";"))
        {
            // The limit of 2 leaves any further colons in the price part, where they make
            // parseDouble fail; an entry with no colon has one part and is ignored.
            final String[] parts = entry.trim().split(":", 2);
            if (parts.length == 2 && parts[0].equals(id))
            {
                try
                {
                    return Math.max(0.0D, Double.parseDouble(parts[1]));
                }
                catch (final NumberFormatException exception)
                {
                    ThoriumSMP.LOGGER.warn("Invalid store price '{}' for {}; using {}.", parts[1], id, defaultPrice);
                }
            }
        }

        return defaultPrice;
    }

    /**
     * Returns the trimmed value, or defaultValue when the key is absent or holds only whitespace.
     */
    private static String readString(final Properties properties, final String key, final String defaultValue)
    {
        final String value = properties.getProperty(key);
        return value == null || value.isBlank() ? defaultValue : value.trim();
    }

    /**
     * Zero is accepted and negative numbers are raised to 0, so '-30' gives 0. Absent, blank or
     * non-integer text yields defaultValue, and only the non-integer case is logged.
     */
    private static int readPositiveInt(final Properties properties, final String key, final int defaultValue)
    {
        final String value = properties.getProperty(key);
        if (value == null || value.isBlank())
        {
            return defaultValue;
        }

        try
        {
            final int parsed = Integer.parseInt(value.trim());
            return Math.max(0, parsed);
        }
        catch (final NumberFormatException exception)
        {
            ThoriumSMP.LOGGER.warn("Invalid config value for {}; using {}.", key, defaultValue);
            return defaultValue;
        }
    }

    /**
     * Parses with Double.parseDouble and clamps into [min, max] with Math.clamp, so an amplifier
     * max strength of '250' becomes 100. Absent or blank text returns defaultValue without
     * logging, while unparseable text is logged before returning it.
     */
    private static double readDouble(
            final Properties properties,
            final String key,
            final double defaultValue,
            final double min,
            final double max
    )
    {
        final String value = properties.getProperty(key);
        if (value == null || value.isBlank())
        {
            return defaultValue;
        }

        try
        {
            final double parsed = Double.parseDouble(value.trim());
            return Math.clamp(parsed, min, max);
        }
        catch (final NumberFormatException exception)
        {
            ThoriumSMP.LOGGER.warn("Invalid config value for {}; using {}.", key, defaultValue);
            return defaultValue;
        }
    }

    /**
     * Parses semicolon-separated killStreak:strength:durationSeconds entries and skips any entry
     * without exactly three fields or with a bad number. The streak is raised to at least 1, and
     * strength and duration to at least 0.
     */
    private static List<AmplifierTier> parseAmplifierTiers(final String value)
    {
        final List<AmplifierTier> tiers = new ArrayList<>();
        for (final String entry : value.split(";"))
        {
            // Only the whole entry is trimmed, not each field, and Integer.parseInt and
            // Long.parseLong reject surrounding spaces, so '5 :0.5:0' is skipped.
            final String[] parts = entry.trim().split(":");
            if (parts.length != 3)
            {
                continue;
            }

            try
            {
                final int streak = Math.max(1, Integer.parseInt(parts[0]));
                final double strength = Math.max(0.0D, Double.parseDouble(parts[1]));
                final long durationSeconds = Math.max(0L, Long.parseLong(parts[2]));
                tiers.add(new AmplifierTier(streak, strength, durationSeconds));
            }
            catch (final NumberFormatException exception)
            {
                ThoriumSMP.LOGGER.warn("Invalid amplifier tier '{}'; skipping.", entry);
            }
        }

        // An empty result, from blank or wholly invalid text, falls back to the same three tiers
        // as DEFAULT_AMPLIFIER_TIERS, so callers always get at least one tier.
        if (tiers.isEmpty())
        {
            tiers.addAll(List.of(
                    new AmplifierTier(5, 0.5D, 0L),
                    new AmplifierTier(8, 1.0D, 12L * 3600L),
                    new AmplifierTier(15, 1.5D, 8L * 3600L)
            ));
        }

        // The sort is stable, so tiers with the same streak keep their input order; List.copyOf
        // then makes the result unmodifiable.
        tiers.sort(Comparator.comparingInt(AmplifierTier::killStreak));
        return List.copyOf(tiers);
    }

    /**
     * Parses semicolon-separated range:multiplier entries, where the range is a single rank or a
     * min-max pair; '4-10:1.2' covers ranks 4 to 10 and '7:2' covers rank 7 alone. Unlike the
     * tiers, an empty result stays empty, and every rank then gets 1.0.
     */
    private static List<LadderMultiplier> parseLadderMultipliers(final String value)
    {
        final List<LadderMultiplier> multipliers = new ArrayList<>();
        for (final String entry : value.split(";"))
        {
            final String[] parts = entry.trim().split(":");
            if (parts.length != 2)
            {
                continue;
            }

            // A start below 1 is raised to 1, and an end below the start collapses to the start,
            // so '10-4' becomes rank 10 only; an empty side, as in '-3', fails to parse and the
            // entry is skipped.
            final String[] range = parts[0].split("-", 2);
            try
            {
                final int min = Math.max(1, Integer.parseInt(range[0]));
                final int max = range.length == 2 ? Math.max(min, Integer.parseInt(range[1])) : min;
                final double multiplier = Math.max(0.0D, Double.parseDouble(parts[1]));
                multipliers.add(new LadderMultiplier(min, max, multiplier));
            }
            catch (final NumberFormatException exception)
            {
                ThoriumSMP.LOGGER.warn("Invalid ladder multiplier '{}'; skipping.", entry);
            }
        }

        multipliers.sort(Comparator.comparingInt(LadderMultiplier::minRank));
        return List.copyOf(multipliers);
    }

    /**
     * Builds the tier text that initialize saves, in the list's sorted order, using formatDouble
     * so whole strengths carry no decimals.
     */
    private static String formatAmplifierTiers(final List<AmplifierTier> tiers)
    {
        final List<String> entries = new ArrayList<>();
        for (final AmplifierTier tier : tiers)
        {
            entries.add(tier.killStreak() + ":" + formatDouble(tier.strength()) + ":" + tier.durationSeconds());
        }

        return String.join(";", entries);
    }

    /**
     * A single rank is written without a dash, so it parses back the same way. An empty list
     * yields an empty string, which the next load reads as blank and replaces with
     * DEFAULT_LADDER_MULTIPLIERS.
     */
    private static String formatLadderMultipliers(final List<LadderMultiplier> multipliers)
    {
        final List<String> entries = new ArrayList<>();
        for (final LadderMultiplier multiplier : multipliers)
        {
            final String range = multiplier.minRank() == multiplier.maxRank()
                    ? Integer.toString(multiplier.minRank())
                    : multiplier.minRank() + "-" + multiplier.maxRank();
            entries.add(range + ":" + formatDouble(multiplier.multiplier()));
        }

        return String.join(";", entries);
    }

    /**
     * Values within 0.000001 of a whole number print as integers, so 2.0 gives '2'. Other values
     * print with three decimals in Locale.ROOT, so the separator is a dot, and trailing zeros and
     * a bare dot are then stripped: 0.03 gives '0.030' and then '0.03'. Digits past the third
     * decimal are rounded away, so 1.23456 is saved as '1.235'.
     */
    private static String formatDouble(final double value)
    {
        final double rounded = Math.rint(value);
        if (Math.abs(value - rounded) < 0.000_001D)
        {
            return Integer.toString((int) rounded);
        }

        return String.format(Locale.ROOT, "%.3f", value)
                .replaceAll("0+$", "")
                .replaceAll("\\.$", "");
    }

    /**
     * Writes through AtomicFiles.write with a fixed header comment; an IOException is logged and
     * not rethrown, so startup continues with the values already in memory.
     */
    private static void save(final Path path, final Properties properties)
    {
        try
        {
            AtomicFiles.write(path, writer -> properties.store(writer, "Thorium Nexus server settings"));
        }
        catch (final IOException exception)
        {
            ThoriumSMP.LOGGER.warn("Could not save {}.", path, exception);
        }
    }

    /**
     * Exposed through amplifierTiers; parseAmplifierTiers ensures killStreak is at least 1 and
     * that strength and durationSeconds are at least 0.
     */
    public record AmplifierTier(int killStreak, double strength, long durationSeconds)
    {
    }

    /**
     * An inclusive rank range in which minRank is at least 1 and maxRank is at least minRank, as
     * parseLadderMultipliers ensures.
     */
    private record LadderMultiplier(int minRank, int maxRank, double multiplier)
    {
    }
}
