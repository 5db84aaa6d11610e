// Stand-in for the host (Minecraft 26.2): ProfileResolver, profile lookup answered from the players seen (offline-mode UUIDs; no network).
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;
import java.util.Optional;

public class ProfileResolver {
	private final UserNameToIdResolver cache;
	public ProfileResolver(UserNameToIdResolver cache) { this.cache = cache; }
	public Optional<GameProfile> fetchByName(String name) {
		if (name == null || !name.matches("[A-Za-z0-9_]{1,16}")) return Optional.empty();
		return cache.get(name).map(known -> new GameProfile(known.id(), known.name()));
	}
}
