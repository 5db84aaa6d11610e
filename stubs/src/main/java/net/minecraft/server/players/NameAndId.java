// Stand-in for the host (Minecraft 26.2): NameAndId, a player's UUID and name.
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public record NameAndId(UUID id, String name) {
	public NameAndId(GameProfile profile) { this(profile.id(), profile.name()); }
	public static UUID offlineId(String name) { return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)); }
}
