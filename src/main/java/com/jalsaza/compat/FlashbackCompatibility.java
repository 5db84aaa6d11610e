/*
 * Detects whether a server or level belongs to the replay server class named by
 * REPLAY_SERVER_CLASS, matching class names as strings so that class is never referenced directly.
 */
package com.jalsaza.compat;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

public final class FlashbackCompatibility
{
    private static final String REPLAY_SERVER_CLASS = "com.moulberry.flashback.playback.ReplayServer";

    private FlashbackCompatibility()
    {
    }

    public static boolean isReplayServer(final MinecraftServer server)
    {
        Class<?> type = server.getClass();
        // Walks up the superclass chain so subclasses of that class match too; the loop ends once
        // getSuperclass returns null above Object.
        while (type != null)
        {
            if (REPLAY_SERVER_CLASS.equals(type.getName()))
            {
                return true;
            }

            type = type.getSuperclass();
        }

        return false;
    }

    public static boolean isReplayLevel(final Level level)
    {
        // Any level that is not a ServerLevel gives false.
        return level instanceof ServerLevel serverLevel && isReplayServer(serverLevel.getServer());
    }
}
