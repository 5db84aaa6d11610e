/*
 * Keeps the client's combat-tag state as an absolute expiry time, and derives both the tagged
 * status and the countdown by comparing it with the current clock.
 */
package com.jalsaza.client;

public final class CombatClientState {
    private static long expiresAtMillis;

    private CombatClientState() {
    }

    public static void update(boolean tagged, int remainingSeconds) {
        expiresAtMillis = tagged
                ? System.currentTimeMillis() + remainingSeconds * 1000L
                : 0L;
    }

    public static boolean isTagged() {
        return expiresAtMillis > System.currentTimeMillis();
    }

    public static int remainingSeconds() {
        long remainingMillis = Math.max(0L, expiresAtMillis - System.currentTimeMillis());
        // Rounds up, so 1,500 ms left reads as 2 seconds.
        return (int) Math.ceil(remainingMillis / 1000.0D);
    }
}
