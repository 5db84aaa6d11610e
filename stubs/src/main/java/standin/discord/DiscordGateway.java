// Stand-in for Discord's REST API and gateway: the gateway (hello, heartbeat ACK, identify, READY, dispatched events) on Java-WebSocket.
package standin.discord;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.java_websocket.WebSocket;
import org.java_websocket.exceptions.WebsocketNotConnectedException;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

/** One session per connection: hello on open, then heartbeats (op 1, ACK op 11) and one identify (op 2) answered by READY. */
final class DiscordGateway extends WebSocketServer {
	static final int HEARTBEAT_INTERVAL = 41250;

	private final StandInDiscord discord;
	private final CountDownLatch started = new CountDownLatch(1);

	private static final class Session {
		String id;
		int sequence;
	}

	DiscordGateway(StandInDiscord discord, InetSocketAddress address) {
		super(address);
		this.discord = discord;
		setDaemon(true);
		setReuseAddr(true);
	}

	void startAndWait() throws InterruptedException {
		start();
		if (!started.await(10, TimeUnit.SECONDS)) throw new IllegalStateException("stand-in Discord gateway did not start");
	}

	void shutdown() {
		try {
			stop(1000);
		} catch (InterruptedException exception) {
			Thread.currentThread().interrupt();
		}
	}

	int readySessions() {
		int count = 0;
		for (WebSocket connection : getConnections()) {
			Session session = connection.getAttachment();
			if (session != null && session.id != null && connection.isOpen()) count++;
		}
		return count;
	}

	/** Sends a dispatch (op 0) to every ready session; false when there is none. */
	boolean dispatch(String event, JsonObject data) {
		boolean sent = false;
		for (WebSocket connection : getConnections()) {
			Session session = connection.getAttachment();
			if (session == null || session.id == null || !connection.isOpen()) continue;
			sent |= send(connection, session, event, data);
		}
		return sent;
	}

	private static synchronized boolean send(WebSocket connection, Session session, String event, JsonElement data) {
		JsonObject payload = new JsonObject();
		payload.addProperty("op", 0);
		payload.addProperty("s", ++session.sequence);
		payload.addProperty("t", event);
		payload.add("d", data);
		return deliver(connection, payload);
	}

	private static void sendOp(WebSocket connection, int op, JsonElement data) {
		JsonObject payload = new JsonObject();
		payload.addProperty("op", op);
		payload.add("d", data);
		payload.add("s", JsonNull.INSTANCE);
		payload.add("t", JsonNull.INSTANCE);
		deliver(connection, payload);
	}

	/** False when the bot has already gone (a send racing its close). */
	private static boolean deliver(WebSocket connection, JsonObject payload) {
		try {
			connection.send(StandInDiscord.GSON.toJson(payload));
			return true;
		} catch (WebsocketNotConnectedException exception) {
			return false;
		}
	}

	private void refuse(WebSocket connection, int code, String reason) {
		discord.log("gateway: closed the session with " + code + " " + reason);
		connection.close(code, reason);
	}

	@Override
	public void onStart() {
		started.countDown();
	}

	@Override
	public void onOpen(WebSocket connection, ClientHandshake handshake) {
		// The encoding and compress query parameters are ignored and every payload goes out as
		// plain JSON text, whereas Discord honours encoding=etf and zlib-stream compression.
		String query = URI.create(handshake.getResourceDescriptor()).getQuery();
		if (query != null && query.matches("(.*&)?v=(?!10(&|$)).*")) {
			refuse(connection, 4012, "Invalid API version");
			return;
		}
		connection.setAttachment(new Session());
		JsonObject hello = new JsonObject();
		hello.addProperty("heartbeat_interval", HEARTBEAT_INTERVAL);
		sendOp(connection, 10, hello);
		discord.log("gateway: connection opened, sent hello");
	}

	@Override
	public void onMessage(WebSocket connection, String text) {
		Session session = connection.getAttachment();
		if (session == null) return;
		JsonObject payload;
		int op;
		try {
			payload = JsonParser.parseString(text).getAsJsonObject();
			op = payload.get("op").getAsInt();
		} catch (RuntimeException exception) {
			refuse(connection, 4002, "Error while decoding payload.");
			return;
		}
		switch (op) {
			// A heartbeat only gets its ACK; a session that stops heartbeating is never closed
			// here, whereas Discord drops such a connection.
			case 1 -> sendOp(connection, 11, JsonNull.INSTANCE);
			case 2 -> identify(connection, session, payload.get("d"));
			// Only heartbeat and identify are understood, so presence updates, resume (op 6) and
			// the other opcodes Discord accepts end a ready session with 4001 here.
			default -> {
				if (session.id == null) refuse(connection, 4003, "Not authenticated.");
				else refuse(connection, 4001, "Unknown opcode.");
			}
		}
	}

	private void identify(WebSocket connection, Session session, JsonElement data) {
		if (session.id != null) {
			refuse(connection, 4005, "Already authenticated.");
			return;
		}
		if (data == null || !data.isJsonObject() || !data.getAsJsonObject().has("token") || !data.getAsJsonObject().has("properties")
				|| !data.getAsJsonObject().has("intents")) {
			refuse(connection, 4002, "Error while decoding payload.");
			return;
		}
		if (!discord.acceptsToken(data.getAsJsonObject().get("token").getAsString())) {
			refuse(connection, 4004, "Authentication failed.");
			return;
		}
		session.id = UUID.randomUUID().toString().replace("-", "");
		JsonObject guild = new JsonObject();
		guild.addProperty("id", discord.guildIdForReady());
		// No GUILD_CREATE follows READY here, so the guild stays unavailable to the bot, whereas
		// Discord sends one for each guild that READY lists.
		guild.addProperty("unavailable", true);
		JsonArray guilds = new JsonArray();
		guilds.add(guild);
		JsonObject application = new JsonObject();
		application.addProperty("id", discord.applicationIdForReady());
		application.addProperty("flags", 0);
		JsonObject ready = new JsonObject();
		ready.addProperty("v", 10);
		ready.add("user", discord.botUser());
		ready.add("guilds", guilds);
		ready.addProperty("session_id", session.id);
		ready.addProperty("resume_gateway_url", "ws://127.0.0.1:" + getPort());
		ready.add("application", application);
		send(connection, session, "READY", ready);
		discord.log("gateway: identify accepted, sent READY (session " + session.id + ")");
	}

	@Override
	public void onClose(WebSocket connection, int code, String reason, boolean remote) {
		if (remote) discord.log("gateway: the bot closed the connection with " + code + (reason == null || reason.isEmpty() ? "" : " " + reason));
	}

	@Override
	public void onError(WebSocket connection, Exception exception) {
		discord.log("gateway: error " + exception);
	}
}
