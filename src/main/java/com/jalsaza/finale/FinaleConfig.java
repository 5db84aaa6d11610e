/*
 * Holds the finale settings in one shared Properties object and hands out typed, range-checked
 * values stored under keys prefixed "finale.". load must run first. It adopts the given
 * properties, migrates old defaults once per version marker, then reads every known key so that
 * defaults and clamped values are written back into that same object. Later lookups through number
 * rewrite the stored string too, so the object always holds the values actually in use.
 */
package com.jalsaza.finale;

import com.jalsaza.finale.boss.KingDamage;

import java.util.Arrays;
import java.util.Properties;
import java.util.UUID;

public final class FinaleConfig
{
    /**
     * Starts empty, so lookups before load return their fallbacks and store them here. load swaps
     * in the caller's object rather than copying it, so that object is what gets changed.
     */
    private static Properties values = new Properties();

    private FinaleConfig()
    {
    }

    public static void load(Properties properties)
    {
        values = properties;
        // Move untouched old defaults to the current balance values once
        if (!properties.containsKey("finale.king_balance_version"))
        {
            // Only a stored value exactly equal to the old default moves: a stored 22 becomes
            // referenceRaw(1.5), while 25 is kept.
            migrateDamage(properties, "boss_melee_damage", 22d, KingDamage.referenceRaw(1.5d));
            migrateDamage(properties, "slam_damage", 18d, KingDamage.referenceRaw(2d));
            migrateDamage(properties, "skyfall_cooldown_ticks", 360d, 640d);
            migrateDamage(properties, "slam_cooldown_ticks", 240d, 300d);
            // Written after the migrations so later loads skip them, even if someone types an old
            // default back in.
            properties.setProperty("finale.king_balance_version", "2");
        }
        // These calls are made for their write-back; the returned values are discarded.
        integer("generation_checks_per_tick", 8000, 100, 20000);
        integer("generation_budget_ms", 5, 1, 15);
        integer("planet_radius", 100, 90, 110);
        // A separate marker, so files that already carry the balance marker still get war_seconds
        // moved from 3000 to 3300.
        if (!properties.containsKey("finale.stage_system_version"))
        {
            migrateDamage(properties, "war_seconds", 3000d, 3300d);
            properties.setProperty("finale.stage_system_version", "2");
        }
        integer("war_seconds", 3300, 5, 24 * 60 * 60);
        integer("restock_seconds", 120, 5, 60 * 60);
        integer("duel_countdown_seconds", 10, 3, 60);
        integer("celebration_seconds", 120, 5, 60 * 60);
        integer("disconnect_grace_seconds", 120, 10, 60 * 60);
        integer("opening_mob_radius", 48, 8, 128);
        integer("opening_mob_limit", 24, 0, 64);
        integer("opening_lift_timeout_seconds", 180, 30, 300);
        integer("skyfall_cooldown_ticks", 640, 100, 12_000);
        integer("slam_cooldown_ticks", 300, 80, 12_000);
        integer("stomp_cooldown_ticks", 260, 80, 12_000);
        integer("sweep_cooldown_ticks", 240, 80, 12_000);
        integer("rupture_cooldown_ticks", 380, 100, 12_000);
        integer("rage_wave_cooldown_ticks", 560, 200, 12_000);
        integer("ground_punch_cooldown_ticks", 360, 300, 12_000);
        number("boss_health", 18_000d, 100d, 10_000_000d);
        // Each attack's damage defaults to its opening hearts converted by referenceRaw. The rage
        // multiplier defaults to the rage-to-opening ratio and is clamped to 1–5.
        for (KingDamage.Attack attack : KingDamage.Attack.values())
        {
            number(attack.key + "_damage", KingDamage.referenceRaw(attack.openingHearts), 0d, 1000d);
            number(
                attack.key + "_rage_multiplier",
                KingDamage.referenceRaw(attack.rageHearts) / KingDamage.referenceRaw(attack.openingHearts),
                1d,
                5d
            );
        }
        number("boss_damage_budget_seconds", 240d, 60d, 20d * 60d);
        number("boss_attack_range", 8d, 3d, 16d);
        number("boss_movement_speed", 0.24d, 0.05d, 0.60d);
        number("boss_knockback_resistance", 1d, 0d, 1d);
        number("boss_player_scaling", 0.08d, 0d, 1d);
        number("boss_hit_cap", 180d, 1d, 100_000d);
        number("slam_radius", 28d, 5d, 44d);
        number("boss_arena_radius", 46d, 40d, 60d);
        number("ffa_radius", 90d, 10d, 500d);
        number("war_radius", 180d, 20d, 1000d);
        number("duel_radius", 23d, 8d, 24d);
        number("store_multiplier", 3d, 1d, 100d);
        number("particle_intensity", 1d, 0d, 2d);
        number("sound_intensity", 1d, 0d, 2d);
        // putIfAbsent makes these keys appear without overwriting values already set.
        properties.putIfAbsent("finale.replace_blades", "true");
        properties.putIfAbsent("finale.additional_admin_uuids", "");
    }

    /**
     * Compares numerically, so "22" and "22.0" both match 22; values that fail to parse are left
     * as they are.
     */
    private static void migrateDamage(Properties properties, String key, double oldValue, double newValue)
    {
        String fullKey = "finale." + key;
        String value = properties.getProperty(fullKey);
        try
        {
            if (value != null && Double.parseDouble(value) == oldValue)
            {
                properties.setProperty(fullKey, Double.toString(newValue));
            }
        }
        catch (NumberFormatException ignored)
        {
        }
    }

    /**
     * Truncates the clamped double toward zero, while the stored string keeps any fraction:
     * "8000.9" returns 8000 but stays "8000.9".
     */
    public static int integer(String key, int fallback, int min, int max)
    {
        return (int)number(key, fallback, min, max);
    }

    /**
     * Parses, replaces non-finite values with the fallback, clamps, then stores the result. NaN
     * and Infinity parse without error, which is why the finite check is needed. A stored
     * boss_attack_range of "20" returns 16.0 and is rewritten as "16.0".
     */
    public static double number(String key, double fallback, double min, double max)
    {
        double value;
        try
        {
            value = Double.parseDouble(values.getProperty("finale." + key, Double.toString(fallback)));
        }
        catch (NumberFormatException error)
        {
            value = fallback;
        }

        if (!Double.isFinite(value))
        {
            value = fallback;
        }

        // Store the clamped value back so the file reflects what is in use
        value = Math.clamp(value, min, max);
        values.setProperty("finale." + key, Double.toString(value));
        return value;
    }

    /**
     * Appends "_seconds" and allows 1 second up to one day.
     */
    public static int seconds(String key, int fallback)
    {
        return integer(key + "_seconds", fallback, 1, 24 * 60 * 60);
    }

    /**
     * Clamps to 0 through 10,000,000.
     */
    public static double value(String key, double fallback)
    {
        return number(key, fallback, 0d, 10_000_000d);
    }

    public static boolean replaceBlades()
    {
        // Any text other than "true", ignoring case, reads as false.
        return Boolean.parseBoolean(values.getProperty("finale.replace_blades", "true"));
    }

    public static boolean extraAdmin(UUID id)
    {
        // Splits the list on commas, trims each entry and compares it to the UUID's string form,
        // ignoring case.
        return Arrays.stream(values.getProperty("finale.additional_admin_uuids", "").split(","))
            .anyMatch(value -> value.trim().equalsIgnoreCase(id.toString()));
    }
}
