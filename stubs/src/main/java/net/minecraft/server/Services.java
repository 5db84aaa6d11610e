// Stand-in for the host (Minecraft 26.2): Services, the server's name cache and profile resolver (no network).
package net.minecraft.server;

import net.minecraft.server.players.ProfileResolver;
import net.minecraft.server.players.UserNameToIdResolver;

public record Services(UserNameToIdResolver nameToIdCache, ProfileResolver profileResolver) {
}
