/*
 * Mirrors each team on the Minecraft server into a Discord channel message and keeps a bot gateway
 * session online so it can answer a ladder slash command. The public entry points only queue work
 * onto one daemon scheduled worker thread, which runs the blocking HTTP calls, heartbeats and
 * changes to the team-to-message map. The WebSocket listener puts each complete text frame back
 * onto that worker. A team sync edits the stored message for that team, posts a new message when
 * the edit returns 404, and saves the map to both the world folder and the config folder. Settings
 * come from a properties file, with environment variables taking precedence, and each load
 * replaces the static current instance.
 */
package com.jalsaza.team;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.jalsaza.ThoriumSMP;
import com.jalsaza.stats.StatsManager;
import com.jalsaza.util.AtomicFiles;

import java.io.IOException;
import java.io.Reader;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;

public final class DiscordTeamSync {
	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
	private static final String CONFIG_FILE_NAME = "thoriumsmp_discord.properties";
	private static final String MESSAGE_FILE_NAME = "thoriumsmp_discord_team_messages.json";
	private static final String API_BASE = "https://discord.com/api/v10";
	private static final String GATEWAY_URL = "wss://gateway.discord.gg/?v=10&encoding=json";
	/**
	 * trimMessage cuts longer content to 1897 characters plus three dots, so no text sent by this
	 * class is longer than 1900 characters.
	 */
	private static final int MAX_MESSAGE_LENGTH = 1900;
	/**
	 * Latest loaded instance. get reuses it only for the same server object, and clear nulls it.
	 * It is volatile so a write in load is seen by calls on other threads.
	 */
	private static volatile DiscordTeamSync current;

	private final MinecraftServer server;
	/**
	 * Primary cache file in the world root. The config-folder copy below is read only when this
	 * one yields nothing, and both are written on every save.
	 */
	private final Path messagesPath;
	private final Path configMessagesPath;
	private final HttpClient httpClient;
	private final ScheduledExecutorService worker;
	/**
	 * Team id to channel message id. Insertion order keeps the saved JSON in a stable order. After
	 * loading, only tasks on the worker change it.
	 */
	private final Map<UUID, String> messageIds = new LinkedHashMap<>();
	private final boolean enabled;
	private final String botToken;
	private final String teamChannelId;
	private final String applicationId;
	private final String guildId;
	private final String apiBase;
	private final String gatewayUrl;
	/**
	 * Becomes true after the first full startup pass and is persisted. Once it is true, later
	 * startup passes only post messages for teams that have no stored id.
	 */
	private boolean startupSyncComplete;

	private volatile WebSocket gateway;
	private volatile ScheduledFuture<?> heartbeatTask;
	/**
	 * Holds the last non-null "s" field of any gateway payload and is echoed in heartbeats. It is
	 * null until the first one arrives, so early heartbeats send JSON null.
	 */
	private volatile Integer lastSequence;
	/**
	 * Keeps several failure callbacks from stacking more than one pending reconnect.
	 */
	private volatile boolean reconnectQueued;
	/**
	 * Tail of the chain of gateway sends. Only sendGateway replaces it, and sendGateway runs from
	 * worker tasks.
	 */
	private CompletableFuture<?> pendingSend = CompletableFuture.completedFuture(null);

	private DiscordTeamSync(MinecraftServer server, Config config) {
		this.server = server;
		this.messagesPath = server.getWorldPath(LevelResource.ROOT).resolve(MESSAGE_FILE_NAME);
		this.configMessagesPath = FabricLoader.getInstance().getConfigDir().resolve(MESSAGE_FILE_NAME);
		this.httpClient = HttpClient.newBuilder()
				.connectTimeout(Duration.ofSeconds(10))
				.build();
		// One thread runs every queued task in order. This is why map updates, HTTP calls and
		// heartbeats never run at the same time. The thread is a daemon, so it does not keep the
		// JVM alive.
		this.worker = Executors.newSingleThreadScheduledExecutor(task -> {
			Thread thread = new Thread(task, "Thorium Discord Team Sync");
			thread.setDaemon(true);
			return thread;
		});
		this.enabled = config.enabled();
		this.botToken = config.botToken();
		this.teamChannelId = config.teamChannelId();
		this.applicationId = config.applicationId();
		this.guildId = config.guildId();
		this.apiBase = config.apiBase();
		this.gatewayUrl = config.gatewayUrl();
	}

	/**
	 * When nothing is loaded, or the loaded instance belongs to another server object, this does a
	 * full load, which also starts a new gateway connection.
	 */
	public static DiscordTeamSync get(MinecraftServer server) {
		DiscordTeamSync sync = current;
		if (sync == null || sync.server != server) {
			sync = load(server);
		}

		return sync;
	}

	public static DiscordTeamSync load(MinecraftServer server) {
		Config config = Config.load();
		DiscordTeamSync sync = new DiscordTeamSync(server, config);
		// The cache is read before start queues any work and before the instance is published, so
		// the first sync already sees stored message ids.
		sync.readMessages();
		current = sync;
		// These warnings do not stop start. start and the configured checks decide what actually
		// runs.
		if (config.enabled() && sync.botToken.isBlank()) {
			ThoriumSMP.LOGGER.warn("Discord integration is enabled, but discord_bot_token is missing.");
		}
		if (config.enabled() && !sync.teamMessagesConfigured()) {
			ThoriumSMP.LOGGER.warn("Discord team message sync is enabled, but discord_team_channel_id is missing.");
		}
		if (config.enabled() && sync.applicationId.isBlank()) {
			ThoriumSMP.LOGGER.warn("Discord bot will go online, but /ladder cannot be registered until discord_application_id is set.");
		}
		sync.start();
		return sync;
	}

	/**
	 * shutdownNow interrupts the running task and drops queued ones, so team syncs still waiting
	 * are lost. Because the worker then reports shutdown, the listener's close and error callbacks
	 * do not queue a reconnect.
	 */
	public static void clear(MinecraftServer server) {
		DiscordTeamSync sync = current;
		if (sync != null && sync.server == server) {
			WebSocket socket = sync.gateway;
			if (socket != null) {
				socket.sendClose(WebSocket.NORMAL_CLOSURE, "Minecraft server stopped");
			}
			sync.stopHeartbeat();
			sync.worker.shutdownNow();
			current = null;
		}
	}

	/**
	 * Does nothing unless the feature is enabled and both a token and a channel id are set. The
	 * record already holds its own copy of the member list.
	 */
	public void syncTeam(TeamSnapshot team) {
		if (!teamMessagesConfigured()) {
			return;
		}

		worker.execute(() -> syncTeamNow(team));
	}

	public void syncTeamsOnStartup(List<TeamSnapshot> teams) {
		if (!teamMessagesConfigured()) {
			return;
		}

		// The list is copied so that changes the caller makes later cannot change the queued pass.
		List<TeamSnapshot> snapshots = List.copyOf(teams);
		worker.execute(() -> syncTeamsOnStartupNow(snapshots));
	}

	public void markTeamDisbanded(TeamSnapshot team) {
		if (!teamMessagesConfigured()) {
			return;
		}

		worker.execute(() -> markTeamDisbandedNow(team));
	}

	private void start() {
		if (!gatewayConfigured()) {
			return;
		}

		// Both tasks run on the single worker, so the blocking registration request finishes
		// before the gateway connection attempt begins.
		worker.execute(this::registerLadderCommand);
		worker.execute(this::connectGateway);
	}

	private boolean teamMessagesConfigured() {
		return enabled && !botToken.isBlank() && !teamChannelId.isBlank();
	}

	private boolean gatewayConfigured() {
		return enabled && !botToken.isBlank();
	}

	private boolean slashCommandsConfigured() {
		return gatewayConfigured() && !applicationId.isBlank();
	}

	private void connectGateway() {
		if (!gatewayConfigured() || worker.isShutdown()) {
			return;
		}

		// The connection completes asynchronously, and onOpen stores the socket. A failed attempt
		// is logged and retried 15 seconds later by scheduleReconnect.
		httpClient.newWebSocketBuilder()
				.connectTimeout(Duration.ofSeconds(15))
				.buildAsync(URI.create(gatewayUrl), new GatewayListener())
				.exceptionally(exception -> {
					ThoriumSMP.LOGGER.warn("Discord gateway connection failed.", exception);
					scheduleReconnect();
					return null;
				});
	}

	/**
	 * Registers the command in the configured guild when a guild id is set, otherwise globally. A
	 * null response has already been handled in sendJson, and any non-2xx status is only logged.
	 */
	private void registerLadderCommand() {
		if (!slashCommandsConfigured()) {
			return;
		}

		JsonObject command = new JsonObject();
		command.addProperty("name", "ladder");
		command.addProperty("description", "Show the Thorium SMP ladder");
		command.addProperty("type", 1);

		String endpoint = guildId.isBlank()
				? apiBase + "/applications/" + applicationId + "/commands"
				: apiBase + "/applications/" + applicationId + "/guilds/" + guildId + "/commands";
		HttpResponse<String> response = sendJson("POST", endpoint, command);
		if (response == null) {
			return;
		}

		if (response.statusCode() < 200 || response.statusCode() >= 300) {
			ThoriumSMP.LOGGER.warn("Discord /ladder command registration failed with HTTP {}.", response.statusCode());
			return;
		}

		ThoriumSMP.LOGGER.info("Discord /ladder command registered{}.", guildId.isBlank() ? " globally" : " for guild " + guildId);
	}

	/**
	 * Runs on the worker for each complete frame. Unparsable text is logged and dropped. A payload
	 * without "op" maps to -1 and hits the empty default branch.
	 */
	private void handleGatewayMessage(String message) {
		JsonObject payload;
		try {
			payload = JsonParser.parseString(message).getAsJsonObject();
		} catch (RuntimeException exception) {
			ThoriumSMP.LOGGER.warn("Ignored invalid Discord gateway payload.", exception);
			return;
		}

		// The sequence is stored before the op is handled, so a heartbeat sent while handling this
		// payload already carries its number.
		JsonElement sequence = payload.get("s");
		if (sequence != null && !sequence.isJsonNull()) {
			lastSequence = sequence.getAsInt();
		}

		int op = payload.has("op") ? payload.get("op").getAsInt() : -1;
		switch (op) {
			case 0 -> handleDispatch(payload);
			case 1 -> sendHeartbeat();
			case 7 -> reconnectGateway();
			case 9 -> {
				ThoriumSMP.LOGGER.warn("Discord gateway session was rejected; reconnecting.");
				reconnectGateway();
			}
			// Reads heartbeat_interval from "d". For example, 41250 sends one heartbeat now and
			// then one every 41250 ms, and only after that is the identify payload sent.
			case 10 -> {
				JsonObject data = payload.getAsJsonObject("d");
				int interval = data.get("heartbeat_interval").getAsInt();
				startHeartbeat(interval);
				identifyGateway();
			}
			default -> {
			}
		}
	}

	/**
	 * Only READY, which is logged, and a ladder interaction act. Every other event, and any
	 * interaction for another command name, is ignored.
	 */
	private void handleDispatch(JsonObject payload) {
		String event = payload.has("t") && !payload.get("t").isJsonNull() ? payload.get("t").getAsString() : "";
		if ("READY".equals(event)) {
			ThoriumSMP.LOGGER.info("Discord bot is online for Thorium Nexus.");
			return;
		}
		if (!"INTERACTION_CREATE".equals(event)) {
			return;
		}

		JsonObject data = payload.getAsJsonObject("d");
		JsonObject command = data == null || !data.has("data") || !data.get("data").isJsonObject()
				? null
				: data.getAsJsonObject("data");
		String name = command != null && command.has("name") ? command.get("name").getAsString() : "";
		if (!"ladder".equals(name)) {
			return;
		}

		String interactionId = data.get("id").getAsString();
		String interactionToken = data.get("token").getAsString();
		// Builds the ladder text on the server thread, then hands the HTTP reply back to the
		// worker so the server thread never waits on the network.
		server.execute(() -> {
			String content = StatsManager.get(server).discordLadderMessage();
			worker.execute(() -> respondToInteraction(interactionId, interactionToken, content));
		});
	}

	/**
	 * Builds the identify payload with the bot token, an intent mask of 0 and a fixed presence.
	 * Like every gateway send, it is dropped while no socket is open.
	 */
	private void identifyGateway() {
		JsonObject properties = new JsonObject();
		properties.addProperty("os", System.getProperty("os.name", "unknown"));
		properties.addProperty("browser", "thoriumsmp");
		properties.addProperty("device", "thoriumsmp");

		JsonObject activity = new JsonObject();
		activity.addProperty("name", "Thorium Nexus");
		activity.addProperty("type", 3);

		JsonArray activities = new JsonArray();
		activities.add(activity);

		JsonObject presence = new JsonObject();
		presence.add("since", JsonNull.INSTANCE);
		presence.addProperty("status", "online");
		presence.addProperty("afk", false);
		presence.add("activities", activities);

		JsonObject data = new JsonObject();
		data.addProperty("token", botToken);
		data.addProperty("intents", 0);
		data.add("properties", properties);
		data.add("presence", presence);

		JsonObject payload = new JsonObject();
		payload.addProperty("op", 2);
		payload.add("d", data);
		sendGateway(payload);
	}

	/**
	 * Cancels any earlier schedule first, so a repeated hello never leaves two heartbeat loops.
	 * The fixed-rate task first fires after one interval, so a heartbeat is also sent right away.
	 */
	private void startHeartbeat(int intervalMs) {
		stopHeartbeat();
		heartbeatTask = worker.scheduleAtFixedRate(this::sendHeartbeat, intervalMs, intervalMs, TimeUnit.MILLISECONDS);
		sendHeartbeat();
	}

	private void stopHeartbeat() {
		ScheduledFuture<?> task = heartbeatTask;
		if (task != null) {
			// Passing true to cancel may interrupt a heartbeat that is running at that moment.
			task.cancel(true);
			heartbeatTask = null;
		}
	}

	private void sendHeartbeat() {
		JsonObject payload = new JsonObject();
		payload.addProperty("op", 1);
		Integer sequence = lastSequence;
		payload.add("d", sequence == null ? JsonNull.INSTANCE : new JsonPrimitive(sequence));
		sendGateway(payload);
	}

	private void sendGateway(JsonObject payload) {
		WebSocket socket = gateway;
		if (socket != null) {
			// A WebSocket fails a send made while another is pending, so each send waits for the one before.
			String text = GSON.toJson(payload);
			// handle turns any failure of the earlier send into null, so one failed send does not
			// stop every later send in the chain.
			pendingSend = pendingSend.handle((sent, error) -> null).thenCompose(ignored -> socket.sendText(text, true));
		}
	}

	/**
	 * abort drops the socket without a close handshake. Nulling the field makes later sends no-ops
	 * until onOpen stores a new socket.
	 */
	private void reconnectGateway() {
		stopHeartbeat();
		WebSocket socket = gateway;
		if (socket != null) {
			socket.abort();
			gateway = null;
		}
		scheduleReconnect();
	}

	/**
	 * Example: a failed connect and an error callback both call this method, but only the first
	 * queues a task. The flag is cleared before connectGateway runs, so that attempt can queue the
	 * next retry.
	 */
	private void scheduleReconnect() {
		if (!gatewayConfigured() || worker.isShutdown() || reconnectQueued) {
			return;
		}

		reconnectQueued = true;
		worker.schedule(() -> {
			reconnectQueued = false;
			connectGateway();
		}, 15, TimeUnit.SECONDS);
	}

	/**
	 * Example: with a stored id, a 404 on edit removes the id, posts a new message and stores its
	 * id. A failed edit keeps the old id and posts nothing, so the next sync tries the edit again.
	 * A failed create leaves the team with no id.
	 */
	private void syncTeamNow(TeamSnapshot team) {
		String content = formatTeamMessage(team);
		String messageId = messageIds.get(team.id());
		if (messageId != null) {
			MessageEditResult editResult = editMessage(messageId, content);
			if (editResult == MessageEditResult.UPDATED) {
				saveMessages();
				return;
			}

			if (editResult == MessageEditResult.FAILED) {
				return;
			}

			messageIds.remove(team.id());
		}

		String createdId = createMessage(content);
		if (createdId != null) {
			messageIds.put(team.id(), createdId);
			saveMessages();
		}
	}

	/**
	 * The first pass syncs every team, then sets and saves the flag even if some syncs failed.
	 * Later passes post only for listed teams without a stored id and leave existing messages as
	 * they are.
	 */
	private void syncTeamsOnStartupNow(List<TeamSnapshot> teams) {
		if (startupSyncComplete) {
			for (TeamSnapshot team : teams) {
				if (!messageIds.containsKey(team.id())) {
					syncTeamNow(team);
				}
			}
			return;
		}

		for (TeamSnapshot team : teams) {
			syncTeamNow(team);
		}
		startupSyncComplete = true;
		saveMessages();
	}

	/**
	 * Follows the same edit-or-create steps as syncTeamNow. The id stays in the map, so a later
	 * sync for the same team edits the disbanded message.
	 */
	private void markTeamDisbandedNow(TeamSnapshot team) {
		String content = formatDisbandedMessage(team);
		String messageId = messageIds.get(team.id());
		if (messageId != null) {
			MessageEditResult editResult = editMessage(messageId, content);
			if (editResult == MessageEditResult.UPDATED) {
				saveMessages();
				return;
			}

			if (editResult == MessageEditResult.FAILED) {
				return;
			}

			messageIds.remove(team.id());
		}

		String createdId = createMessage(content);
		if (createdId != null) {
			messageIds.put(team.id(), createdId);
			saveMessages();
		}
	}

	/**
	 * A null response means an I/O error, an interruption or a bad request URL. It counts as
	 * FAILED so the caller keeps the stored id. Only a 404 gives MISSING.
	 */
	private MessageEditResult editMessage(String messageId, String content) {
		HttpResponse<String> response = send("PATCH", apiBase + "/channels/" + teamChannelId + "/messages/" + messageId, content);
		if (response == null) {
			return MessageEditResult.FAILED;
		}

		if (response.statusCode() >= 200 && response.statusCode() < 300) {
			return MessageEditResult.UPDATED;
		}

		if (response.statusCode() == 404) {
			return MessageEditResult.MISSING;
		}

		ThoriumSMP.LOGGER.warn("Discord team sync edit failed with HTTP {}.", response.statusCode());
		return MessageEditResult.FAILED;
	}

	/**
	 * Returns the "id" field of the JSON reply. It returns null for no response, a non-2xx status,
	 * unreadable JSON or a missing id.
	 */
	private String createMessage(String content) {
		HttpResponse<String> response = send("POST", apiBase + "/channels/" + teamChannelId + "/messages", content);
		if (response == null) {
			return null;
		}

		if (response.statusCode() < 200 || response.statusCode() >= 300) {
			ThoriumSMP.LOGGER.warn("Discord team sync create failed with HTTP {}.", response.statusCode());
			return null;
		}

		try {
			JsonObject json = JsonParser.parseString(response.body()).getAsJsonObject();
			return json.has("id") ? json.get("id").getAsString() : null;
		} catch (RuntimeException exception) {
			ThoriumSMP.LOGGER.warn("Discord team sync could not read the created message id.", exception);
			return null;
		}
	}

	/**
	 * Replies with the trimmed ladder text and with mentions disabled. A non-2xx status is logged
	 * and not retried.
	 */
	private void respondToInteraction(String interactionId, String interactionToken, String content) {
		JsonObject data = new JsonObject();
		data.addProperty("content", trimMessage(content));
		data.add("allowed_mentions", allowedMentions());

		JsonObject responsePayload = new JsonObject();
		responsePayload.addProperty("type", 4);
		responsePayload.add("data", data);

		HttpResponse<String> response = sendJson(
				"POST",
				apiBase + "/interactions/" + interactionId + "/" + interactionToken + "/callback",
				responsePayload
		);
		if (response != null && (response.statusCode() < 200 || response.statusCode() >= 300)) {
			ThoriumSMP.LOGGER.warn("Discord /ladder response failed with HTTP {}.", response.statusCode());
		}
	}

	private HttpResponse<String> send(String method, String url, String content) {
		return sendJson(method, url, messagePayload(content));
	}

	private HttpResponse<String> sendJson(String method, String url, JsonObject payload) {
		return sendJson(method, url, GSON.toJson(payload));
	}

	/**
	 * Blocks the calling worker thread for up to 15 seconds per request. It returns null after an
	 * I/O error (logged), an interruption, or an IllegalArgumentException raised while building
	 * the request, such as from a malformed URL.
	 */
	private HttpResponse<String> sendJson(String method, String url, String payload) {
		try {
			HttpRequest request = HttpRequest.newBuilder(URI.create(url))
					.timeout(Duration.ofSeconds(15))
					.header("Authorization", "Bot " + botToken)
					.header("Content-Type", "application/json")
					.method(method, HttpRequest.BodyPublishers.ofString(payload))
					.build();

			return httpClient.send(request, HttpResponse.BodyHandlers.ofString());
		} catch (IOException exception) {
			ThoriumSMP.LOGGER.warn("Discord team sync request failed.", exception);
		} catch (InterruptedException exception) {
			// Restores the interrupt flag so an interrupt from shutdownNow stays visible to the
			// worker.
			Thread.currentThread().interrupt();
		} catch (IllegalArgumentException exception) {
			ThoriumSMP.LOGGER.warn("Discord team sync is using an invalid channel id.");
		}

		return null;
	}

	private static String messagePayload(String content) {
		JsonObject payload = new JsonObject();
		payload.addProperty("content", trimMessage(content));
		payload.add("allowed_mentions", allowedMentions());
		return GSON.toJson(payload);
	}

	/**
	 * An empty parse list stops mentions written in the text from being resolved, so team or
	 * member names cannot ping anyone.
	 */
	private static JsonObject allowedMentions() {
		JsonObject allowedMentions = new JsonObject();
		allowedMentions.add("parse", new JsonArray());
		return allowedMentions;
	}

	private static String trimMessage(String content) {
		if (content.length() <= MAX_MESSAGE_LENGTH) {
			return content;
		}

		// Example: 2500 characters become the first 1897 characters plus "...", which is exactly
		// 1900.
		return content.substring(0, MAX_MESSAGE_LENGTH - 3) + "...";
	}

	/**
	 * Example: team Red with members A and B and a limit of 4 gives "Team: Red", a blank line,
	 * "Members: (2/4)", then "1. A" and "2. B". An empty member list prints "None" instead.
	 */
	private static String formatTeamMessage(TeamSnapshot team) {
		StringBuilder builder = new StringBuilder();
		builder.append("Team: ").append(team.name()).append("\n\n");
		builder.append("Members: (").append(team.members().size()).append("/").append(team.memberLimit()).append(")\n");
		for (int i = 0; i < team.members().size(); i++) {
			builder.append(i + 1).append(". ").append(team.members().get(i)).append("\n");
		}

		if (team.members().isEmpty()) {
			builder.append("None\n");
		}

		return builder.toString();
	}

	private static String formatDisbandedMessage(TeamSnapshot team) {
		// The count is always shown as 0, whatever members the snapshot still holds.
		return "Team: " + team.name() + "\n\nStatus: Disbanded\n\nMembers: (0/" + team.memberLimit() + ")";
	}

	/**
	 * The world copy wins. The config copy is read only when the world file is absent, unreadable
	 * or empty of data, and when it is used it is saved straight back to both places.
	 */
	private void readMessages() {
		if (readMessages(messagesPath)) {
			return;
		}

		if (readMessages(configMessagesPath)) {
			saveMessages();
		}
	}

	/**
	 * Returns true only if the file gave a set flag or at least one id. On any read or parse
	 * error, the flag and the map are both reset and it returns false.
	 */
	private boolean readMessages(Path path) {
		if (!Files.exists(path)) {
			return false;
		}

		Map<UUID, String> loadedMessageIds = new LinkedHashMap<>();
		try (Reader reader = Files.newBufferedReader(path)) {
			JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
			startupSyncComplete = root.has("startupSyncComplete")
					&& root.get("startupSyncComplete").isJsonPrimitive()
					&& root.get("startupSyncComplete").getAsBoolean();

			JsonObject messages = root.has("messages") && root.get("messages").isJsonObject()
					? root.getAsJsonObject("messages")
					: root;

			for (String key : messages.keySet()) {
				JsonElement value = messages.get(key);
				if (!value.isJsonPrimitive()) {
					continue;
				}

				try {
					// Keys that are not UUIDs, and values that are not primitives, are skipped
					// without logging.
					loadedMessageIds.put(UUID.fromString(key), value.getAsString());
				} catch (IllegalArgumentException ignored) {
				}
			}

			// The entries are parsed into a separate map first, so the live map is replaced only
			// after the whole file has been read.
			messageIds.clear();
			messageIds.putAll(loadedMessageIds);
			return startupSyncComplete || !messageIds.isEmpty();
		} catch (Exception exception) {
			ThoriumSMP.LOGGER.warn("Could not read Discord team message cache from {}.", path, exception);
			startupSyncComplete = false;
			messageIds.clear();
			return false;
		}
	}

	/**
	 * Each file is written in its own try block, so a failure on one still lets the other be
	 * written. The equals check stops the same file from being written twice.
	 */
	private void saveMessages() {
		JsonObject root = new JsonObject();
		root.addProperty("startupSyncComplete", startupSyncComplete);
		JsonObject messages = new JsonObject();
		messageIds.forEach((teamId, messageId) -> messages.addProperty(teamId.toString(), messageId));
		root.add("messages", messages);

		try {
			AtomicFiles.write(messagesPath, writer -> GSON.toJson(root, writer));
		} catch (IOException exception) {
			ThoriumSMP.LOGGER.warn("Could not save Discord team message cache to {}.", messagesPath, exception);
		}

		if (!configMessagesPath.equals(messagesPath)) {
			try {
				AtomicFiles.write(configMessagesPath, writer -> GSON.toJson(root, writer));
			} catch (IOException exception) {
				ThoriumSMP.LOGGER.warn("Could not save Discord team message cache to {}.", configMessagesPath, exception);
			}
		}
	}

	/**
	 * The compact constructor stores an unmodifiable copy of the members, and List.copyOf throws
	 * on null names. This makes a snapshot safe to hand to the worker.
	 */
	public record TeamSnapshot(UUID id, String name, List<String> members, int memberLimit) {
		public TeamSnapshot {
			members = List.copyOf(new ArrayList<>(members));
		}
	}

	private enum MessageEditResult {
		UPDATED,
		/**
		 * Returned only for a 404 on edit. It tells the caller to drop the stored id and post a
		 * new message.
		 */
		MISSING,
		FAILED
	}

	/**
	 * Each connection attempt gets a new listener, so leftover text from a fragment is never
	 * carried into another connection.
	 */
	private final class GatewayListener implements WebSocket.Listener {
		private final StringBuilder pendingText = new StringBuilder();

		@Override
		public void onOpen(WebSocket webSocket) {
			gateway = webSocket;
			// WebSocket delivery is demand-driven, so without this request no onText call would
			// ever arrive.
			webSocket.request(1);
		}

		@Override
		public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
			// Fragments are joined until the last one arrives. Only the whole message goes to the
			// worker, and the buffer is then cleared.
			pendingText.append(data);
			if (last) {
				String message = pendingText.toString();
				pendingText.setLength(0);
				worker.execute(() -> handleGatewayMessage(message));
			}

			webSocket.request(1);
			return CompletableFuture.completedFuture(null);
		}

		/**
		 * Clears the socket and stops heartbeats. It queues a reconnect unless clear has already
		 * shut the worker down.
		 */
		@Override
		public CompletionStage<?> onClose(WebSocket webSocket, int statusCode, String reason) {
			gateway = null;
			stopHeartbeat();
			if (!worker.isShutdown()) {
				ThoriumSMP.LOGGER.info("Discord gateway closed with code {}: {}", statusCode, reason);
				scheduleReconnect();
			}

			return CompletableFuture.completedFuture(null);
		}

		@Override
		public void onError(WebSocket webSocket, Throwable error) {
			gateway = null;
			stopHeartbeat();
			if (!worker.isShutdown()) {
				ThoriumSMP.LOGGER.warn("Discord gateway error.", error);
				scheduleReconnect();
			}
		}
	}

	/**
	 * Each value is read from an environment variable first, and a blank variable falls through to
	 * the properties file. A blank API base or gateway URL uses the built-in default.
	 */
	private record Config(boolean enabled, String botToken, String teamChannelId, String applicationId, String guildId, String apiBase, String gatewayUrl) {
		private static final String ENABLED_KEY = "discord_team_sync_enabled";
		private static final String TOKEN_KEY = "discord_bot_token";
		private static final String CHANNEL_KEY = "discord_team_channel_id";
		private static final String APPLICATION_KEY = "discord_application_id";
		private static final String GUILD_KEY = "discord_guild_id";
		private static final String API_BASE_KEY = "discord_api_base";
		private static final String GATEWAY_URL_KEY = "discord_gateway_url";

		/**
		 * A missing file gives defaults with the feature disabled. An unreadable file returns a
		 * disabled config without rewriting the file. Otherwise the file is rewritten as a
		 * template from its own values, so values taken from the environment are never written to
		 * disk.
		 */
		private static Config load() {
			Path path = FabricLoader.getInstance().getConfigDir().resolve(CONFIG_FILE_NAME);
			Properties properties = new Properties();
			if (Files.exists(path)) {
				try (Reader reader = Files.newBufferedReader(path)) {
					properties.load(reader);
				} catch (IOException exception) {
					ThoriumSMP.LOGGER.warn("Could not read {}; Discord team sync is disabled.", path, exception);
					return new Config(false, "", "", "", "", API_BASE, GATEWAY_URL);
				}
			}

			boolean enabled = readBoolean(properties, ENABLED_KEY, "THORIUM_DISCORD_TEAM_SYNC", false);
			String token = readString(properties, TOKEN_KEY, "THORIUM_DISCORD_BOT_TOKEN");
			String channel = readString(properties, CHANNEL_KEY, "THORIUM_DISCORD_TEAM_CHANNEL_ID");
			String application = readString(properties, APPLICATION_KEY, "THORIUM_DISCORD_APPLICATION_ID");
			String guild = readString(properties, GUILD_KEY, "THORIUM_DISCORD_GUILD_ID");
			String apiBase = readString(properties, API_BASE_KEY, "THORIUM_DISCORD_API_BASE");
			String gatewayUrl = readString(properties, GATEWAY_URL_KEY, "THORIUM_DISCORD_GATEWAY_URL");
			saveTemplate(path, properties);
			return new Config(enabled, token, channel, application, guild,
					apiBase.isEmpty() ? API_BASE : apiBase, gatewayUrl.isEmpty() ? GATEWAY_URL : gatewayUrl);
		}

		/**
		 * Boolean.parseBoolean is true only for "true" in any case. Example: an env value of "yes"
		 * gives false, and the file is not checked.
		 */
		private static boolean readBoolean(Properties properties, String key, String envKey, boolean fallback) {
			String envValue = System.getenv(envKey);
			if (envValue != null && !envValue.isBlank()) {
				return Boolean.parseBoolean(envValue.trim());
			}

			String value = properties.getProperty(key);
			return value == null || value.isBlank() ? fallback : Boolean.parseBoolean(value.trim());
		}

		private static String readString(Properties properties, String key, String envKey) {
			String envValue = System.getenv(envKey);
			if (envValue != null && !envValue.isBlank()) {
				return envValue.trim();
			}

			return properties.getProperty(key, "").trim();
		}

		/**
		 * Writes every known key atomically, with defaults for absent ones, plus a notes entry.
		 * Any other keys in the file are not carried over.
		 */
		private static void saveTemplate(Path path, Properties properties) {
			Properties template = new Properties();
			template.setProperty(ENABLED_KEY, properties.getProperty(ENABLED_KEY, "false"));
			template.setProperty(TOKEN_KEY, properties.getProperty(TOKEN_KEY, ""));
			template.setProperty(CHANNEL_KEY, properties.getProperty(CHANNEL_KEY, ""));
			template.setProperty(APPLICATION_KEY, properties.getProperty(APPLICATION_KEY, ""));
			template.setProperty(GUILD_KEY, properties.getProperty(GUILD_KEY, ""));
			template.setProperty(API_BASE_KEY, properties.getProperty(API_BASE_KEY, API_BASE));
			template.setProperty(GATEWAY_URL_KEY, properties.getProperty(GATEWAY_URL_KEY, GATEWAY_URL));
			template.setProperty("notes", "Prefer environment variables for secrets: THORIUM_DISCORD_BOT_TOKEN, THORIUM_DISCORD_TEAM_CHANNEL_ID, THORIUM_DISCORD_APPLICATION_ID and THORIUM_DISCORD_GUILD_ID.");
			try {
				AtomicFiles.write(path, writer -> template.store(writer, "Thorium Nexus Discord team sync"));
			} catch (IOException exception) {
				ThoriumSMP.LOGGER.warn("Could not save {}.", path, exception);
			}
		}
	}
}
