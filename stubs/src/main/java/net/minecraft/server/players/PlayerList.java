// Stand-in for the host (Minecraft 26.2): PlayerList, online players, whitelist/bans/ops (JSON files), stats and advancements.
package net.minecraft.server.players;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import net.minecraft.network.chat.ChatType;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.ServerStatsCounter;
import net.minecraft.world.level.storage.LevelResource;

public class PlayerList {
	private final MinecraftServer server;
	private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();
	private final Map<UUID, ServerPlayer> playersByUUID = new HashMap<>();
	private final UserWhiteList whitelist;
	private final UserBanList bans;
	private final ServerOpList ops;
	protected final Map<UUID, ServerStatsCounter> stats = new HashMap<>();
	protected final Map<UUID, PlayerAdvancements> advancements = new HashMap<>();

	public PlayerList(MinecraftServer server) {
		this.server = server;
		this.whitelist = new UserWhiteList(server.getServerDirectory().resolve("whitelist.json"));
		this.bans = new UserBanList(server.getServerDirectory().resolve("banned-players.json"));
		this.ops = new ServerOpList(server.getServerDirectory().resolve("ops.json"));
		loadLists();
	}
	public void loadLists() {
		try { whitelist.load(); bans.load(); ops.load(); }
		catch (IOException | RuntimeException exception) { System.err.println("Could not read the server's user lists: " + exception); }
	}

	/**
	 * Only registers the player. Minecraft also loads the player's saved data, adds the player to
	 * a level, sends the join packets and announces the join.
	 */
	public void placeNewPlayer(ServerPlayer player) {
		server.services().nameToIdCache().add(player.nameAndId());
		players.add(player);
		playersByUUID.put(player.getUUID(), player);
	}
	public void remove(ServerPlayer player) {
		// Unlike Minecraft, removal leaves the player in its level and tells no other client. Only
		// the lists, stats and advancements are cleared here.
		save(player);
		players.remove(player);
		playersByUUID.remove(player.getUUID(), player);
		stats.remove(player.getUUID());
		advancements.remove(player.getUUID());
	}
	public void removeAll() {
		for (ServerPlayer player : List.copyOf(players)) {
			if (player.connection != null) player.connection.disconnect(Component.literal("Server closed"));
			else remove(player);
		}
	}

	public List<ServerPlayer> getPlayers() { return players; }
	public ServerPlayer getPlayer(UUID id) { return playersByUUID.get(id); }
	public ServerPlayer getPlayerByName(String name) {
		for (ServerPlayer player : players) if (player.nameAndId().name().equalsIgnoreCase(name)) return player;
		return null;
	}
	public int getPlayerCount() { return players.size(); }
	public String[] getPlayerNamesArray() {
		String[] names = new String[players.size()];
		for (int i = 0; i < names.length; i++) names[i] = players.get(i).nameAndId().name();
		return names;
	}

	public void broadcastSystemMessage(Component message, boolean overlay) {
		server.sendSystemMessage(message);
		for (ServerPlayer player : players) player.sendSystemMessage(message, overlay);
	}
	public void broadcastChatMessage(Component content, ServerPlayer sender, ChatType.Bound chatType) {
		// Chat goes out as an unsigned system line of the form <name> text. Minecraft sends each
		// player a signed player-chat packet.
		Component line = Component.literal("<").append(chatType.name()).append("> ").append(content);
		server.sendSystemMessage(line);
		for (ServerPlayer player : players) player.sendSystemMessage(line, false);
	}

	public UserWhiteList getWhiteList() { return whitelist; }
	public UserBanList getBans() { return bans; }
	public boolean isOp(NameAndId player) { return ops.contains(player); }
	public int getOpLevel(NameAndId player) { ServerOpListEntry entry = ops.get(player); return entry == null ? 0 : entry.getLevel(); }
	public void op(NameAndId player, int level) { ops.add(new ServerOpListEntry(player, level, false)); }

	public void disconnectAllPlayersWithProfile(UUID id) {
		for (ServerPlayer player : List.copyOf(players)) {
			if (!player.getUUID().equals(id)) continue;
			if (player.connection != null) player.connection.disconnect(Component.literal("You logged in from another location"));
			else remove(player);
		}
	}

	public PlayerAdvancements getPlayerAdvancements(ServerPlayer player) {
		PlayerAdvancements result = advancements.computeIfAbsent(player.getUUID(), id -> new PlayerAdvancements(server.getAdvancements(), server.getWorldPath(LevelResource.PLAYER_ADVANCEMENTS_DIR).resolve(id + ".json"), player));
		result.setPlayer(player);
		return result;
	}

	protected void save(ServerPlayer player) {
		ServerStatsCounter counter = stats.get(player.getUUID());
		if (counter != null) counter.save();
		PlayerAdvancements progress = advancements.get(player.getUUID());
		if (progress != null) progress.save();
		// The game's PlayerDataStorage: the player's entity data in players/data/<uuid>.dat (read back by nothing here).
		try {
			java.nio.file.Path file = server.getWorldPath(LevelResource.PLAYER_DATA_DIR).resolve(player.getUUID() + ".dat");
			java.nio.file.Files.createDirectories(file.getParent());
			net.minecraft.world.level.storage.TagValueOutput output = net.minecraft.world.level.storage.TagValueOutput.createWithoutContext();
			player.saveWithoutId(output);
			net.minecraft.nbt.NbtIo.writeCompressed(output.buildResult(), file);
		} catch (IOException | RuntimeException exception) { System.err.println("Could not save player data of " + player.nameAndId().name() + ": " + exception); }
	}
	public void saveAll() { for (ServerPlayer player : players) save(player); }
}
