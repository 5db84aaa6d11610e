// Stand-in for Discord's REST API and gateway (one bot, one guild with one text channel), on a free localhost port; never reaches discord.com.
package standin.discord;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

/**
 * REST under {@code /api/v10}: channel messages (create, edit), application commands (create, global or for the guild)
 * and interaction callbacks. Every call but the interaction callback needs {@code Authorization: Bot TOKEN}, else 401.
 * The gateway ({@link DiscordGateway}) sends hello, takes heartbeats and identify, answers READY, and dispatches the
 * INTERACTION_CREATE events that {@link #useCommand} makes. All answers come from the state kept here.
 */
public final class StandInDiscord {
	/** The account the launcher's stand-in plays (-Dstandin.discord=PORT). */
	public static final String LAUNCHER_TOKEN = "standin-bot-token";
	public static final String LAUNCHER_APPLICATION = "1100000000000000001";
	public static final String LAUNCHER_GUILD = "1100000000000000002";
	public static final String LAUNCHER_CHANNEL = "1100000000000000003";
	private static final String PREFIX = "/api/v10";
	private static final long DISCORD_EPOCH = 1420070400000L;
	static final Gson GSON = new Gson();

	public record Message(String id, String content, boolean edited, String interaction) {}

	private final String token;
	private final String applicationId;
	private final String guildId;
	private final String channelId;
	private final Consumer<String> out;
	private final AtomicLong lastId = new AtomicLong();
	private final Map<String, JsonObject> messages = new LinkedHashMap<>();
	private final Map<String, JsonObject> commands = new LinkedHashMap<>();
	private final Map<String, Interaction> interactions = new LinkedHashMap<>();
	private final List<String> log = new ArrayList<>();
	private volatile long lastActivity;
	private HttpServer rest;
	private ExecutorService restThreads;
	private DiscordGateway gateway;

	private static final class Interaction {
		final String id, token, command, user;
		String reply;
		boolean acknowledged;
		Interaction(String id, String token, String command, String user) { this.id = id; this.token = token; this.command = command; this.user = user; }
	}

	private record Reply(int status, JsonObject body) {}

	public StandInDiscord(String token, String applicationId, String guildId, String channelId, Consumer<String> out) {
		this.token = token;
		this.applicationId = applicationId;
		this.guildId = guildId;
		this.channelId = channelId;
		this.out = out == null ? line -> {} : out;
	}

	/** The launcher's stand-in: REST on PORT, gateway on PORT + 1. */
	public static StandInDiscord launch(int port, Consumer<String> out) throws Exception {
		return new StandInDiscord(LAUNCHER_TOKEN, LAUNCHER_APPLICATION, LAUNCHER_GUILD, LAUNCHER_CHANNEL, out).start(port, port + 1);
	}

	/** Starts on free localhost ports. */
	public StandInDiscord start() throws Exception { return start(0, 0); }

	public StandInDiscord start(int restPort, int gatewayPort) throws Exception {
		restThreads = Executors.newCachedThreadPool(task -> {
			Thread thread = new Thread(task, "Stand-in Discord REST");
			thread.setDaemon(true);
			return thread;
		});
		rest = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), restPort), 0);
		rest.setExecutor(restThreads);
		rest.createContext("/", this::handle);
		rest.start();
		gateway = new DiscordGateway(this, new InetSocketAddress(InetAddress.getLoopbackAddress(), gatewayPort));
		gateway.startAndWait();
		out.accept("stand-in Discord: REST " + apiBase() + ", gateway " + gatewayUrl() + ", bot token " + token + ", application "
				+ applicationId + ", guild " + guildId + ", channel " + channelId);
		return this;
	}

	public void stop() {
		if (gateway != null) gateway.shutdown();
		if (rest != null) rest.stop(0);
		if (restThreads != null) restThreads.shutdownNow();
	}

	public String apiBase() { return "http://127.0.0.1:" + rest.getAddress().getPort() + PREFIX; }
	public String gatewayUrl() { return "ws://127.0.0.1:" + gateway.getPort() + "/?v=10&encoding=json"; }

	// ---------------------------------------------------------------- state seen from outside

	/** The channel's messages, oldest first. */
	public synchronized List<Message> messages() {
		List<Message> list = new ArrayList<>();
		for (JsonObject message : messages.values()) {
			list.add(new Message(message.get("id").getAsString(), message.get("content").getAsString(),
					!message.get("edited_timestamp").isJsonNull(),
					message.has("interaction") ? message.getAsJsonObject("interaction").get("name").getAsString() : null));
		}
		return list;
	}

	/** What the bot answered to this interaction, or null while it has not. */
	public synchronized String reply(String interactionId) {
		Interaction interaction = interactions.get(interactionId);
		return interaction == null ? null : interaction.reply;
	}

	/** Every request and gateway step, in order: "POST /channels/1/messages 200", "gateway: READY ...". */
	public synchronized List<String> log() { return List.copyOf(log); }

	public boolean sessionReady() { return gateway.readySessions() > 0; }

	/** A guild member uses a slash command: the gateway dispatches INTERACTION_CREATE to the bot's session. */
	public String useCommand(String name, String user) {
		JsonObject command;
		Interaction interaction;
		synchronized (this) {
			command = commands.get(guildId + "/" + name);
			if (command == null) command = commands.get("/" + name);
			if (command == null) throw new IllegalStateException("no command /" + name + " is registered");
			interaction = new Interaction(nextId(), "itok_" + Long.toHexString(Double.doubleToLongBits(Math.random())) + nextId(), name, user);
			interactions.put(interaction.id, interaction);
		}
		JsonObject data = new JsonObject();
		data.addProperty("id", command.get("id").getAsString());
		data.addProperty("name", name);
		data.addProperty("type", 1);
		if (command.has("guild_id")) data.addProperty("guild_id", guildId);
		JsonObject userJson = new JsonObject();
		userJson.addProperty("id", Long.toString(Math.abs((long) user.hashCode()) + 1000));
		userJson.addProperty("username", user);
		userJson.addProperty("global_name", user);
		JsonObject member = new JsonObject();
		member.add("user", userJson);
		member.add("roles", new com.google.gson.JsonArray());
		JsonObject event = new JsonObject();
		event.addProperty("id", interaction.id);
		event.addProperty("application_id", applicationId);
		event.addProperty("type", 2);
		event.add("data", data);
		event.addProperty("guild_id", guildId);
		event.addProperty("channel_id", channelId);
		event.add("member", member);
		event.addProperty("token", interaction.token);
		event.addProperty("version", 1);
		event.addProperty("locale", "en-US");
		if (!gateway.dispatch("INTERACTION_CREATE", event)) {
			synchronized (this) { interactions.remove(interaction.id); }
			throw new IllegalStateException("the bot has no ready gateway session");
		}
		log("gateway: INTERACTION_CREATE /" + name + " by " + user + " (interaction " + interaction.id + ")");
		return interaction.id;
	}

	/**
	 * The launcher's {@code discord ...} action: {@code messages} (the channel, once the bot has been quiet a moment) or
	 * {@code /COMMAND [USER]} (waits for the bot's answer). {@code whileWaiting} runs the server's queued tasks meanwhile.
	 */
	public List<String> act(String args, Runnable whileWaiting) throws InterruptedException {
		String[] words = args.strip().split("\\s+");
		List<String> lines = new ArrayList<>();
		long start = System.currentTimeMillis();
		if (words[0].equals("messages")) {
			while (System.currentTimeMillis() - Math.max(start, lastActivity) < 400 && System.currentTimeMillis() - start < 10000) pause(whileWaiting);
			for (Message message : messages()) {
				lines.add("message " + message.id() + (message.edited() ? " (edited)" : "") + (message.interaction() != null ? " (reply to /" + message.interaction() + ")" : "")
						+ ": " + message.content().replace("\n", "\\n"));
			}
			if (lines.isEmpty()) lines.add("no messages in channel " + channelId);
			return lines;
		}
		if (words[0].startsWith("/")) {
			String id = useCommand(words[0].substring(1), words.length > 1 ? words[1] : "DiscordUser");
			while (reply(id) == null && System.currentTimeMillis() - start < 10000) pause(whileWaiting);
			String reply = reply(id);
			lines.add(reply == null ? "no answer to " + words[0] + " within 10 s" : "answer to " + words[0] + ": " + reply.replace("\n", "\\n"));
			return lines;
		}
		throw new IllegalArgumentException("unknown discord action: " + args + " (messages, /COMMAND [USER])");
	}

	private static void pause(Runnable whileWaiting) throws InterruptedException {
		if (whileWaiting != null) whileWaiting.run();
		Thread.sleep(20);
	}

	// ---------------------------------------------------------------- shared with the gateway

	boolean acceptsToken(String candidate) { return token.equals(candidate); }

	JsonObject botUser() {
		JsonObject user = new JsonObject();
		user.addProperty("id", applicationId);
		user.addProperty("username", "Stand-in Bot");
		user.addProperty("discriminator", "0");
		user.addProperty("bot", true);
		return user;
	}

	String guildIdForReady() { return guildId; }
	String applicationIdForReady() { return applicationId; }

	synchronized void log(String line) {
		lastActivity = System.currentTimeMillis();
		log.add(line);
		out.accept(line);
	}

	String nextId() {
		long now = (System.currentTimeMillis() - DISCORD_EPOCH) << 22;
		return Long.toString(lastId.updateAndGet(last -> Math.max(last + 1, now)));
	}

	// ---------------------------------------------------------------- REST

	private void handle(HttpExchange exchange) throws IOException {
		String method = exchange.getRequestMethod();
		String path = exchange.getRequestURI().getPath();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		Reply reply;
		try {
			reply = route(method, path, exchange.getRequestHeaders().getFirst("Authorization"), body);
		} catch (RuntimeException exception) {
			reply = error(500, 0, "500: Internal Server Error");
		}
		log(method + " " + (path.startsWith(PREFIX) ? path.substring(PREFIX.length()) : path) + " " + reply.status()
				+ (reply.status() >= 400 && reply.body() != null ? " " + reply.body().get("message").getAsString() : ""));
		// No rate-limit headers are sent and no request is ever answered 429, unlike Discord.
		if (reply.body() == null) {
			exchange.sendResponseHeaders(reply.status(), -1);
		} else {
			byte[] bytes = GSON.toJson(reply.body()).getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "application/json");
			exchange.sendResponseHeaders(reply.status(), bytes.length);
			exchange.getResponseBody().write(bytes);
		}
		exchange.close();
	}

	private synchronized Reply route(String method, String path, String authorization, String body) {
		if (!path.startsWith(PREFIX + "/")) return error(404, 0, "404: Not Found");
		List<String> parts = Arrays.asList(path.substring(PREFIX.length() + 1).split("/"));
		// The interaction callback is authorised by the interaction's token in the path, not by the bot token.
		if (parts.size() == 4 && parts.get(0).equals("interactions") && parts.get(3).equals("callback")) {
			if (!method.equals("POST")) return error(405, 0, "405: Method Not Allowed");
			return callback(parts.get(1), parts.get(2), body);
		}
		if (authorization == null || !authorization.equals("Bot " + token)) return error(401, 0, "401: Unauthorized");
		if (parts.size() >= 3 && parts.get(0).equals("channels") && parts.get(2).equals("messages")) {
			if (!parts.get(1).equals(channelId)) return error(404, 10003, "Unknown Channel");
			// Only creating and editing messages are served; reading or deleting them, which
			// Discord allows on these paths, gets 405 here.
			if (parts.size() == 3) return method.equals("POST") ? createMessage(body, null) : error(405, 0, "405: Method Not Allowed");
			if (parts.size() == 4) return method.equals("PATCH") ? editMessage(parts.get(3), body) : error(405, 0, "405: Method Not Allowed");
		}
		if (parts.size() >= 3 && parts.get(0).equals("applications") && parts.get(parts.size() - 1).equals("commands")
				&& (parts.size() == 3 || parts.size() == 5 && parts.get(2).equals("guilds"))) {
			// Only POST is routed here: listing commands, bulk overwrite (PUT), editing and
			// deleting, which Discord offers, get 405 or 404 instead.
			if (!method.equals("POST")) return error(405, 0, "405: Method Not Allowed");
			if (!parts.get(1).equals(applicationId) || parts.size() == 5 && !parts.get(3).equals(guildId)) return error(403, 50001, "Missing Access");
			return createCommand(parts.size() == 5 ? parts.get(3) : null, body);
		}
		return error(404, 0, "404: Not Found");
	}

	private Reply createMessage(String body, Interaction interaction) {
		JsonObject json = parse(body);
		if (json == null) return error(400, 50109, "The request body contains invalid JSON.");
		String content = string(json, "content");
		// Only content is read: embeds, components and attachments are ignored, so a message with
		// embeds and no content gets 50006 here, while Discord accepts it.
		if (content == null || content.isBlank()) return error(400, 50006, "Cannot send an empty message");
		if (content.length() > 2000) return error(400, 50035, "Invalid Form Body");
		JsonObject message = new JsonObject();
		message.addProperty("id", nextId());
		message.addProperty("type", interaction == null ? 0 : 20);
		message.addProperty("channel_id", channelId);
		message.addProperty("content", content);
		message.add("author", botUser());
		message.addProperty("timestamp", OffsetDateTime.now(ZoneOffset.UTC).toString());
		message.add("edited_timestamp", JsonNull.INSTANCE);
		message.addProperty("tts", false);
		message.addProperty("pinned", false);
		message.add("mentions", new com.google.gson.JsonArray());
		message.add("embeds", new com.google.gson.JsonArray());
		if (interaction != null) {
			JsonObject meta = new JsonObject();
			meta.addProperty("id", interaction.id);
			meta.addProperty("type", 2);
			meta.addProperty("name", interaction.command);
			message.add("interaction", meta);
		}
		messages.put(message.get("id").getAsString(), message);
		return new Reply(200, message.deepCopy());
	}

	private Reply editMessage(String messageId, String body) {
		JsonObject message = messages.get(messageId);
		if (message == null) return error(404, 10008, "Unknown Message");
		JsonObject json = parse(body);
		if (json == null) return error(400, 50109, "The request body contains invalid JSON.");
		String content = string(json, "content");
		if (content != null && content.length() > 2000) return error(400, 50035, "Invalid Form Body");
		if (content != null) message.addProperty("content", content);
		message.addProperty("edited_timestamp", OffsetDateTime.now(ZoneOffset.UTC).toString());
		return new Reply(200, message.deepCopy());
	}

	private Reply createCommand(String guild, String body) {
		JsonObject json = parse(body);
		if (json == null) return error(400, 50109, "The request body contains invalid JSON.");
		String name = string(json, "name");
		String description = string(json, "description");
		int type = json.has("type") ? json.get("type").getAsInt() : 1;
		// The lowercase name pattern is applied to every command type, while Discord allows
		// capitals and spaces in user and message command names; options are neither checked nor
		// stored, so the command returned has none.
		if (name == null || !name.matches("[-_\\p{Ll}\\p{N}]{1,32}") || type == 1 && (description == null || description.isEmpty() || description.length() > 100)) {
			return error(400, 50035, "Invalid Form Body");
		}
		String key = (guild == null ? "" : guild) + "/" + name;
		JsonObject existing = commands.get(key);
		JsonObject command = new JsonObject();
		command.addProperty("id", existing == null ? nextId() : existing.get("id").getAsString());
		command.addProperty("application_id", applicationId);
		if (guild != null) command.addProperty("guild_id", guild);
		command.addProperty("name", name);
		command.addProperty("description", description == null ? "" : description);
		command.addProperty("type", type);
		command.addProperty("version", nextId());
		command.add("default_member_permissions", JsonNull.INSTANCE);
		commands.put(key, command);
		return new Reply(existing == null ? 201 : 200, command.deepCopy());
	}

	private Reply callback(String interactionId, String interactionToken, String body) {
		Interaction interaction = interactions.get(interactionId);
		// There is no deadline: Discord refuses an initial response sent more than three seconds
		// after the interaction, but here it is accepted at any time.
		if (interaction == null || !interaction.token.equals(interactionToken)) return error(404, 10062, "Unknown interaction");
		if (interaction.acknowledged) return error(400, 40060, "Interaction has already been acknowledged.");
		JsonObject json = parse(body);
		if (json == null) return error(400, 50109, "The request body contains invalid JSON.");
		int type = json.has("type") ? json.get("type").getAsInt() : 0;
		// Only response type 4 is accepted; deferred replies (5), modals (9) and the other types
		// Discord allows get 50035, and the follow-up webhook paths are not served.
		if (type != 4 || !json.has("data") || !json.get("data").isJsonObject()) return error(400, 50035, "Invalid Form Body");
		Reply created = createMessage(GSON.toJson(json.getAsJsonObject("data")), interaction);
		if (created.status() != 200) return created;
		interaction.acknowledged = true;
		interaction.reply = created.body().get("content").getAsString();
		return new Reply(204, null);
	}

	private static JsonObject parse(String body) {
		try {
			JsonElement element = JsonParser.parseString(body);
			return element.isJsonObject() ? element.getAsJsonObject() : null;
		} catch (RuntimeException exception) {
			return null;
		}
	}

	private static String string(JsonObject json, String key) {
		JsonElement value = json.get(key);
		return value == null || !value.isJsonPrimitive() ? null : value.getAsString();
	}

	private static Reply error(int status, int code, String message) {
		JsonObject body = new JsonObject();
		body.addProperty("message", message);
		body.addProperty("code", code);
		return new Reply(status, body);
	}
}
