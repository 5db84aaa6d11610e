/*
 * Makes clients on a dedicated server report their mods and disconnects players whose report is
 * empty, late or matches banned signatures. It also keeps a per-world list of players approved to
 * run Flashback. initialize hooks networking, connection, tick and lifecycle events, and each
 * handler reaches the per-server instance through get. A join sets a deadline in
 * pendingHandshakes. A report then either accepts the player or rejects them, and tick rejects
 * anyone still pending past the deadline. Approvals are saved on every change and again when the
 * server stops.
 */
package com.jalsaza.security;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jalsaza.ThoriumSMP;
import com.jalsaza.admin.AdminState;
import com.jalsaza.admin.ServerFeature;
import com.jalsaza.network.payload.ClientModListC2SPayload;
import com.jalsaza.util.AtomicFiles;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.NameAndId;
import net.minecraft.world.level.storage.LevelResource;

public final class ThoriumModSecurity {
	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
	private static final String FILE_NAME = "thoriumsmp_mod_security.json";
	/**
	 * 20 * 15 is 300 ticks, or fifteen seconds, so a player who joins at tick 1000 must report by
	 * tick 1300.
	 */
	private static final int HANDSHAKE_TIMEOUT_TICKS = 20 * 15;
	/**
	 * Keys are normalized signatures and values are the display names used in rejection text.
	 * These are compared for exact equality with a mod's normalized id or name.
	 */
	private static final Map<String, String> BANNED_CLIENTS = createBannedClients();
	/**
	 * Compared by substring, so the key "xray" matches any normalized id or name that contains it.
	 */
	private static final Map<String, String> BANNED_FEATURES = createBannedFeatures();
	/**
	 * Instance for the running server, replaced by load and cleared by clear.
	 */
	private static volatile ThoriumModSecurity current;
	/**
	 * Stops repeated initialize calls from registering the handlers again.
	 */
	private static boolean initialized;

	private final MinecraftServer server;
	private final Path path;
	/**
	 * Flashback approvals keyed by UUID with the last known name, and the only state written to
	 * disk.
	 */
	private final Map<UUID, String> approvedRecorders = new LinkedHashMap<>();
	/**
	 * Player UUID mapped to the server tick by which that player's mod report must arrive.
	 */
	private final Map<UUID, Integer> pendingHandshakes = new LinkedHashMap<>();
	/**
	 * Players whose report passed; any further report from them is ignored until they disconnect.
	 */
	private final Set<UUID> acceptedPlayers = new LinkedHashSet<>();

	private ThoriumModSecurity(MinecraftServer server) {
		this.server = server;
		// The file sits at the world root, so each world keeps its own approval list.
		this.path = server.getWorldPath(LevelResource.ROOT).resolve(FILE_NAME);
	}

	public static void initialize() {
		if (initialized) {
			return;
		}

		initialized = true;
		PayloadTypeRegistry.serverboundPlay().register(ClientModListC2SPayload.TYPE, ClientModListC2SPayload.CODEC);
		// Report handling and join handling are moved onto the server thread with execute, the
		// same thread tick runs on.
		ServerPlayNetworking.registerGlobalReceiver(ClientModListC2SPayload.TYPE, (payload, context) -> context.server()
			.execute(() -> get(context.server()).receiveReport(context.player(), payload)));

		ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> server.execute(
			() -> get(server).beginHandshake(handler.getPlayer())
		));
		ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> get(server)
			.removePlayer(handler.getPlayer().getUUID()));
		ServerTickEvents.END_SERVER_TICK.register(server -> get(server).tick());
		// SERVER_STARTED replaces any earlier instance with a fresh read of the file;
		// SERVER_STOPPED saves it and drops it.
		ServerLifecycleEvents.SERVER_STARTED.register(ThoriumModSecurity::load);
		ServerLifecycleEvents.SERVER_STOPPED.register(ThoriumModSecurity::clear);
	}

	/**
	 * Reuses the cached instance while it belongs to this server. Otherwise it builds one from
	 * disk and caches it, so the first event after a server change reloads the approvals.
	 */
	public static ThoriumModSecurity get(MinecraftServer server) {
		ThoriumModSecurity security = current;
		if (security == null || security.server != server) {
			security = load(server);
		}

		return security;
	}

	private static ThoriumModSecurity load(MinecraftServer server) {
		final var security = new ThoriumModSecurity(server);
		security.read();
		current = security;
		return security;
	}

	/**
	 * Acts only when the cached instance belongs to the stopping server, and saves the approvals
	 * before dropping it.
	 */
	private static void clear(MinecraftServer server) {
		if (current != null && current.server == server) {
			current.save();
			current = null;
		}
	}

	/**
	 * Skipped on non-dedicated servers, when the feature is off, or for players already accepted.
	 * A rejoin overwrites any earlier deadline.
	 */
	private void beginHandshake(ServerPlayer player) {
		if (!server.isDedicatedServer()
			|| !AdminState.get(server).isEnabled(ServerFeature.CLIENT_MOD_SECURITY)
			|| acceptedPlayers.contains(player.getUUID())) {
			return;
		}

		pendingHandshakes.put(player.getUUID(), server.getTickCount() + HANDSHAKE_TIMEOUT_TICKS);
	}

	private void receiveReport(ServerPlayer player, ClientModListC2SPayload payload) {
		if (!server.isDedicatedServer()
			|| !AdminState.get(server).isEnabled(ServerFeature.CLIENT_MOD_SECURITY)
			|| acceptedPlayers.contains(player.getUUID())) {
			return;
		}

		// Any report from a checked player ends the wait, whether or not it passes.
		pendingHandshakes.remove(player.getUUID());
		// An empty mod list is treated as a failed report.
		if (payload.mods().isEmpty()) {
			reject(player, "The client mod report was empty.");
			return;
		}

		final var result = audit(player.getUUID(), payload.mods());
		if (!result.allowed()) {
			reject(player, result.reason());
			return;
		}

		acceptedPlayers.add(player.getUUID());
	}

	/**
	 * Checks mods in report order and stops at the first failure. Each mod is tested against the
	 * Flashback rule, then the exact client signatures, then the contained feature signatures.
	 */
	private AuditResult audit(UUID playerId, List<ClientModListC2SPayload.ModEntry> mods) {
		for (ClientModListC2SPayload.ModEntry mod : mods) {
			final var id = normalize(mod.id());
			final var name = normalize(mod.name());
			// A mod whose id or name contains "flashback" skips both banned lists. It is rejected
			// only while the restriction feature is on and the player has no approval.
			if (isFlashback(id, name)) {
				if (AdminState.get(server).isEnabled(ServerFeature.FLASHBACK_RESTRICTION)
					&& !approvedRecorders.containsKey(playerId)) {
					return AuditResult.reject("Flashback requires creator approval.");
				}

				continue;
			}

			String client = matchExact(BANNED_CLIENTS, id, name);
			if (client != null) {
				return AuditResult.reject(client + " is not allowed on Thorium Nexus.");
			}

			// Reached only when no exact client signature matched this mod.
			String feature = matchContained(BANNED_FEATURES, id, name);
			if (feature != null) {
				return AuditResult.reject(feature + " is not allowed on Thorium Nexus.");
			}
		}

		return AuditResult.allow();
	}

	private void tick() {
		if (!server.isDedicatedServer()) {
			return;
		}

		// Turning the feature off drops every deadline. Players who join while it is off get no
		// deadline, and they are not queued again when it is turned back on.
		if (!AdminState.get(server).isEnabled(ServerFeature.CLIENT_MOD_SECURITY)) {
			pendingHandshakes.clear();
			return;
		}

		if (pendingHandshakes.isEmpty()) {
			return;
		}

		// A deadline equal to the current tick counts as expired, so a player with deadline 1300
		// is rejected on tick 1300.
		int tick = server.getTickCount();
		// Ids are copied into a list first because reject also removes entries from
		// pendingHandshakes, which would disturb iteration over the live entry set.
		final var timedOut = pendingHandshakes.entrySet().stream()
			.filter(entry -> entry.getValue() <= tick)
			.map(Map.Entry::getKey)
			.toList();
		for (UUID playerId : timedOut) {
			pendingHandshakes.remove(playerId);
			final var player = server.getPlayerList().getPlayer(playerId);
			// A player no longer in the player list just loses the entry, with nothing logged.
			if (player != null) {
				reject(player, "Install the matching Thorium Nexus client mod.");
			}
		}
	}

	/**
	 * Clears the player from both collections before disconnecting, so the next join starts a new
	 * handshake. The message is a red header line followed by the reason in white.
	 */
	private void reject(ServerPlayer player, String reason) {
		pendingHandshakes.remove(player.getUUID());
		acceptedPlayers.remove(player.getUUID());
		ThoriumSMP.LOGGER.warn("Rejected client mod report from {} ({}): {}",
			player.getName().getString(),
			player.getUUID(),
			reason
		);
		player.connection.disconnect(Component.literal("Thorium Nexus client security\n")
			.withStyle(ChatFormatting.RED)
			.append(Component.literal(reason).withStyle(ChatFormatting.WHITE)));
	}

	/**
	 * Runs on disconnect, so a returning player is checked again and no stale deadline remains.
	 */
	private void removePlayer(UUID playerId) {
		pendingHandshakes.remove(playerId);
		acceptedPlayers.remove(playerId);
	}

	/**
	 * Stores the resolved UUID and name, overwriting the name of an existing approval, and saves
	 * the file at once.
	 */
	public RecorderChange allowRecorder(String playerNameOrUuid) {
		final var resolved = resolvePlayer(playerNameOrUuid);
		if (resolved.isEmpty()) {
			return RecorderChange.failure("Player not found. Use an exact name or UUID.");
		}

		final var player = resolved.get();
		approvedRecorders.put(player.id(), player.name());
		save();
		return RecorderChange.success("Flashback recording approved for " + player.name()
			+ " (" + player.id() + ").");
	}

	public RecorderChange revokeRecorder(String playerNameOrUuid) {
		// A UUID is used directly. Other text is compared case-insensitively with the stored
		// names, and the first match in insertion order wins.
		UUID targetId = parseUuid(playerNameOrUuid);
		if (targetId == null) {
			targetId = approvedRecorders.entrySet().stream()
				.filter(entry -> entry.getValue().equalsIgnoreCase(playerNameOrUuid))
				.map(Map.Entry::getKey)
				.findFirst()
				.orElse(null);
		}

		// Saves only when an entry was actually removed. The message echoes the caller's text, not
		// the stored name.
		if (targetId != null && approvedRecorders.remove(targetId) != null) {
			save();
			return RecorderChange.success("Flashback recording approval removed for " + playerNameOrUuid + ".");
		}

		return RecorderChange.failure("Player not approved for Flashback.");
	}

	/**
	 * Produces one "name (uuid)" line per approval, sorted by name ignoring case.
	 */
	public List<String> approvedRecorderLines() {
		return approvedRecorders.entrySet().stream()
			.sorted(Map.Entry.comparingByValue(String.CASE_INSENSITIVE_ORDER))
			.map(entry -> entry.getValue() + " (" + entry.getKey() + ")")
			.toList();
	}

	/**
	 * Tries, in order: the online player by UUID, then the stored approval name, then the online
	 * player by name, then the server's name-to-id cache, then the profile resolver. Parseable
	 * UUID text always resolves; with no online player and no stored name, the input text itself
	 * becomes the name.
	 */
	private Optional<NameAndId> resolvePlayer(String playerNameOrUuid) {
		final var uuid = parseUuid(playerNameOrUuid);
		if (uuid != null) {
			final var online = server.getPlayerList().getPlayer(uuid);
			if (online != null) {
				return Optional.of(online.nameAndId());
			}

			final var knownName = approvedRecorders.get(uuid);
			return Optional.of(new NameAndId(uuid, knownName == null ? playerNameOrUuid : knownName));
		}

		final var online = server.getPlayerList().getPlayerByName(playerNameOrUuid);
		if (online != null) {
			return Optional.of(online.nameAndId());
		}

		final var cached = server.services().nameToIdCache().get(playerNameOrUuid);
		if (cached.isPresent()) {
			return cached;
		}

		return server.services().profileResolver().fetchByName(playerNameOrUuid)
			.map(NameAndId::new);
	}

	private void read() {
		// A missing file leaves the approvals empty and logs nothing.
		if (!Files.exists(path)) {
			return;
		}

		try (Reader reader = Files.newBufferedReader(path)) {
			final var root = JsonParser.parseReader(reader).getAsJsonObject();
			// A file without this array reads as no approvals.
			final var recorders = root.has("approvedFlashbackRecorders")
				? root.getAsJsonArray("approvedFlashbackRecorders")
				: new JsonArray();
			for (JsonElement element : recorders) {
				final var entry = element.getAsJsonObject();
				final var id = parseUuid(entry.get("uuid").getAsString());
				// Entries whose uuid text is not a valid UUID are skipped, and a later entry with
				// the same UUID overwrites the earlier name.
				if (id != null) {
					approvedRecorders.put(id, entry.get("name").getAsString());
				}
			}
		} catch (Exception exception) {
			// Any parse or shape error is logged and a copy of the file is kept through
			// AtomicFiles. Entries read before the error stay in the map.
			ThoriumSMP.LOGGER.error("Could not read client security data from {}.", path, exception);
			AtomicFiles.keepUnreadableCopy(path);
		}
	}

	/**
	 * Rebuilds the whole array from the map in insertion order. A write failure is only logged,
	 * and the approvals in memory are kept.
	 */
	private void save() {
		final var root = new JsonObject();
		final var recorders = new JsonArray();
		for (Map.Entry<UUID, String> recorder : approvedRecorders.entrySet()) {
			final var entry = new JsonObject();
			entry.addProperty("uuid", recorder.getKey().toString());
			entry.addProperty("name", recorder.getValue());
			recorders.add(entry);
		}

		root.add("approvedFlashbackRecorders", recorders);
		try {
			AtomicFiles.write(path, writer -> GSON.toJson(root, writer));
		} catch (IOException exception) {
			ThoriumSMP.LOGGER.error("Could not save client security data to {}.", path, exception);
		}
	}

	private static boolean isFlashback(String id, String name) {
		return id.contains("flashback") || name.contains("flashback");
	}

	/**
	 * When both the id and the name match, the id's entry wins.
	 */
	private static String matchExact(Map<String, String> signatures, String id, String name) {
		final var byId = signatures.get(id);
		return byId == null ? signatures.get(name) : byId;
	}

	/**
	 * Iterates a map built by Map.copyOf, whose order is unspecified. If one mod contains several
	 * signatures, which display name comes back is not fixed.
	 */
	private static String matchContained(Map<String, String> signatures, String id, String name) {
		for (Map.Entry<String, String> signature : signatures.entrySet()) {
			if (id.contains(signature.getKey()) || name.contains(signature.getKey())) {
				return signature.getValue();
			}
		}

		return null;
	}

	/**
	 * Lower-cases with the root locale and drops every character outside a-z and 0-9, so
	 * "My-Mod_2" becomes "mymod2". Signatures and reported ids both go through this, so they
	 * compare alike.
	 */
	private static String normalize(String value) {
		return value.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
	}

	/**
	 * Returns null rather than throwing for text that is not a UUID, which lets callers fall back
	 * to name lookups.
	 */
	private static UUID parseUuid(String value) {
		try {
			return UUID.fromString(value);
		} catch (IllegalArgumentException ignored) {
			return null;
		}
	}

	/**
	 * Built in a LinkedHashMap and then copied into an immutable map. A signature that normalizes
	 * to an existing key keeps the display name put last.
	 */
	private static Map<String, String> createBannedClients() {
		final var clients = new LinkedHashMap<String, String>();
		addSignatures(clients, "Wurst", "wurst", "wurstclient");
		addSignatures(clients, "Meteor Client", "meteor", "meteorclient");
		addSignatures(clients, "Impact", "impact", "impactclient");
		addSignatures(clients, "Aristois", "aristois", "aristoisclient");
		addSignatures(clients, "LiquidBounce", "liquidbounce", "liquidbounceclient");
		addSignatures(clients, "Novoline", "novoline", "novolineclient");
		addSignatures(clients, "Future Client", "future", "futureclient");
		addSignatures(clients, "RusherHack", "rusherhack");
		addSignatures(clients, "ThunderHack", "thunderhack");
		addSignatures(clients, "BleachHack", "bleachhack");
		return Map.copyOf(clients);
	}

	private static Map<String, String> createBannedFeatures() {
		final var features = new LinkedHashMap<String, String>();
		addSignatures(features, "Freecam", "freecam");
		addSignatures(features, "Health indicators", "healthindicator", "healthoverlay", "torohealth");
		addSignatures(features, "Other player durability indicators", "durabilityindicator", "durabilityviewer",
			"otherdurability", "armorstatushud");
		addSignatures(features, "Glowing entities", "glowingentities", "entityglow", "entityoutline");
		addSignatures(features, "Duplication exploit tools", "dupeclient", "duplicationclient", "dupeexploit");
		addSignatures(features, "Auto Mine", "automine");
		addSignatures(features, "Nuker", "nuker");
		addSignatures(features, "Auto Build", "autobuild");
		addSignatures(features, "Scaffold", "scaffold");
		addSignatures(features, "Auto Bridge", "autobridge");
		addSignatures(features, "Auto Fish", "autofish");
		addSignatures(features, "Auto Farm", "autofarm");
		addSignatures(features, "Auto Replant", "autoreplant");
		addSignatures(features, "Auto Eat", "autoeat");
		addSignatures(features, "Auto Potion", "autopotion");
		addSignatures(features, "Auto Armor", "autoarmor");
		addSignatures(features, "Inventory Manager", "inventorymanager");
		addSignatures(features, "Advantageous Auto Sort", "autosort");
		addSignatures(features, "Auto Tool", "autotool");
		addSignatures(features, "Auto Respawn", "autorespawn");
		addSignatures(features, "Gameplay macros", "macromod", "macrokeybind", "macrosystem", "gameplaymacro");
		addSignatures(features, "Baritone", "baritone");
		addSignatures(features, "AFK automation", "afkautomation", "afkbot");
		addSignatures(features, "X Ray", "advancedxray", "xray");
		addSignatures(features, "Cave Finder", "cavefinder");
		addSignatures(features, "Fullbright", "fullbright", "boostedbrightness", "gammautils");
		addSignatures(features, "Player ESP", "playeresp");
		addSignatures(features, "Mob ESP", "mobesp");
		addSignatures(features, "Chest ESP", "chestesp");
		addSignatures(features, "Storage ESP", "storageesp");
		addSignatures(features, "Tracer lines", "tracerlines", "tracers");
		addSignatures(features, "Extended distance name tags", "extendednametags", "farthertags");
		addSignatures(features, "Item ESP", "itemesp");
		addSignatures(features, "Ore ESP", "oreesp");
		addSignatures(features, "Entity radar", "entityradar", "playerradar");
		addSignatures(features, "Search overlays", "searchoverlay", "blocksearchoverlay");
		addSignatures(features, "Flight hacks", "flyhack", "flightcheat");
		addSignatures(features, "Speed hacks", "speedhack");
		addSignatures(features, "Spider", "spiderhack", "wallclimb");
		addSignatures(features, "Step hacks", "stephack");
		addSignatures(features, "Jesus", "jesushack", "walkonwater");
		addSignatures(features, "Long Jump", "longjump");
		addSignatures(features, "High Jump", "highjump");
		addSignatures(features, "Glide hacks", "glidehack");
		addSignatures(features, "Fast Ladder", "fastladder");
		addSignatures(features, "Safe Walk", "safewalk");
		addSignatures(features, "Bunny Hop", "bunnyhop", "bhop");
		addSignatures(features, "Blink or lag switch movement", "blinkhack", "lagswitch");
		addSignatures(features, "Kill Aura", "killaura");
		addSignatures(features, "TriggerBot", "triggerbot");
		addSignatures(features, "Aim Assist", "aimassist");
		addSignatures(features, "Auto Clicker", "autoclicker");
		addSignatures(features, "Criticals", "criticalshack", "autocriticals");
		addSignatures(features, "Reach extender", "reachextender", "reachhack");
		addSignatures(features, "Velocity or anti knockback", "velocityhack", "antiknockback");
		addSignatures(features, "Auto Block", "autoblock");
		addSignatures(features, "Shield automation", "shieldautomation", "autoshield");
		addSignatures(features, "Hitbox expansion", "hitboxexpansion");
		addSignatures(features, "Auto Totem", "autototem");
		addSignatures(features, "Auto Crystal", "autocrystal", "crystalaura");
		addSignatures(features, "Bow Aimbot", "bowaimbot");
		addSignatures(features, "Projectile trajectory prediction", "trajectoryprediction", "projectileprediction");
		addSignatures(features, "No Slow", "noslow");
		addSignatures(features, "Anti cheat bypass tools", "anticheatbypass");
		return Map.copyOf(features);
	}

	/**
	 * Normalizes each signature before storing it so it lines up with the normalized ids and names
	 * from reports.
	 */
	private static void addSignatures(Map<String, String> destination, String displayName, String... signatures) {
		for (String signature : signatures) {
			destination.put(normalize(signature), displayName);
		}
	}

	/**
	 * Result of an approval command, with the text to show the caller.
	 */
	public record RecorderChange(boolean success, String message) {
		private static RecorderChange success(String message) {
			return new RecorderChange(true, message);
		}

		private static RecorderChange failure(String message) {
			return new RecorderChange(false, message);
		}
	}

	/**
	 * reason is empty when allowed and becomes the disconnect text when rejected.
	 */
	private record AuditResult(boolean allowed, String reason) {
		private static AuditResult allow() {
			return new AuditResult(true, "");
		}

		private static AuditResult reject(String reason) {
			return new AuditResult(false, reason);
		}
	}
}
