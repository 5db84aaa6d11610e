// Stand-in for the host (Minecraft 26.2): the client's level (a Level seen from the client side).
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/**
 * Client level whose registry access falls back to RegistryAccess.builtin() when none is given,
 * whereas the game's client level takes its registries from its connection.
 */
public class ClientLevel extends Level {
	public static final Component DEFAULT_QUIT_MESSAGE = Component.translatable("multiplayer.status.quitting");
	private final RegistryAccess registryAccess;
	private final List<Player> players = new ArrayList<>();

	public ClientLevel(ResourceKey<Level> dimension) {
		this(dimension, null);
	}

	public ClientLevel(ResourceKey<Level> dimension, RegistryAccess registryAccess) {
		super(dimension, true);
		this.registryAccess = registryAccess;
	}

	@Override public MinecraftServer getServer() { return null; }
	@Override public List<Player> players() { return players; }
	@Override public RegistryAccess registryAccess() { return registryAccess != null ? registryAccess : RegistryAccess.builtin(); }
}
