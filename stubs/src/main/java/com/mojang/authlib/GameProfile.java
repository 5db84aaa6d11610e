// Stand-in for the host (Minecraft 26.2, authlib): GameProfile, a player's id and name.
package com.mojang.authlib;

import java.util.UUID;

public record GameProfile(UUID id, String name) {
}
