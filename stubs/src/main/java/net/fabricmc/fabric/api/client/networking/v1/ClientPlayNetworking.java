// Stand-in for the host (Fabric API): client payload receivers (kept in a map the launcher drives) and sending.
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Player;

public final class ClientPlayNetworking {
	private static final Map<CustomPacketPayload.Type<?>, PlayPayloadHandler<?>> RECEIVERS = new LinkedHashMap<>();
	/** Types the server side accepts; the launcher fills it (empty means everything can be sent once a sender is set). */
	public static final Set<Identifier> SERVER_ACCEPTS = new HashSet<>();
	/** Where sent payloads go (set by the launcher); every sent payload is also recorded in SENT. */
	public static Consumer<CustomPacketPayload> sender;
	public static final List<CustomPacketPayload> SENT = new ArrayList<>();

	private ClientPlayNetworking() {
	}

	public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type, PlayPayloadHandler<T> handler) {
		if (RECEIVERS.containsKey(type)) return false;
		RECEIVERS.put(type, handler);
		return true;
	}

	public static Set<CustomPacketPayload.Type<?>> getGlobalReceivers() { return RECEIVERS.keySet(); }

	public static boolean canSend(CustomPacketPayload.Type<?> type) {
		return sender != null && (SERVER_ACCEPTS.isEmpty() || SERVER_ACCEPTS.contains(type.id()));
	}

	public static void send(CustomPacketPayload payload) {
		SENT.add(payload);
		if (sender != null) sender.accept(payload);
	}

	/** Delivers a payload the server sent to this client; returns false when no receiver is registered. */
	@SuppressWarnings("unchecked")
	public static <T extends CustomPacketPayload> boolean receive(T payload, Minecraft client) {
		PlayPayloadHandler<T> handler = (PlayPayloadHandler<T>) RECEIVERS.get(payload.type());
		if (handler == null) return false;
		handler.receive(payload, new Context() {
			@Override public Minecraft client() { return client; }
			@Override public Player player() { return client.player; }
		});
		return true;
	}

	@FunctionalInterface
	public interface PlayPayloadHandler<T extends CustomPacketPayload> {
		void receive(T payload, Context context);
	}

	public interface Context {
		Minecraft client();

		Player player();
	}
}
