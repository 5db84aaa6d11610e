// Stand-in for the host (Minecraft 26.2): Fabric API server payload receivers (kept in a map the launcher drives) and sending through a per-player hook.
package net.fabricmc.fabric.api.networking.v1;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.BiPredicate;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class ServerPlayNetworking {
	private static final Map<Identifier, PlayPayloadHandler<?>> RECEIVERS = new LinkedHashMap<>();
	/**
	 * By default this stub drops every payload, while Fabric API sends it over the player's
	 * connection.
	 */
	public static BiConsumer<ServerPlayer, CustomPacketPayload> sendHook = (player, payload) -> {};
	/**
	 * Until replaced this answers false for every player, so canSend fails even for registered
	 * types; Fabric API answers from the channels the client declared.
	 */
	public static BiPredicate<ServerPlayer, Identifier> canSendHook = (player, id) -> false;
	private ServerPlayNetworking() {}
	public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type, PlayPayloadHandler<T> handler) {
		if (RECEIVERS.containsKey(type.id())) return false;
		RECEIVERS.put(type.id(), handler);
		return true;
	}
	public static Map<Identifier, PlayPayloadHandler<?>> getGlobalReceivers() { return Collections.unmodifiableMap(RECEIVERS); }
	public static boolean canSend(ServerPlayer player, CustomPacketPayload.Type<?> type) { return canSend(player, type.id()); }
	public static boolean canSend(ServerPlayer player, Identifier id) {
		return PayloadTypeRegistry.clientboundPlay().isRegistered(id) && canSendHook.test(player, id);
	}
	public static void send(ServerPlayer player, CustomPacketPayload payload) {
		if (!PayloadTypeRegistry.clientboundPlay().isRegistered(payload.type().id()))
			throw new IllegalArgumentException("Payload " + payload.type().id() + " is not registered as clientbound");
		sendHook.accept(player, payload);
	}
	public static PacketSender getSender(ServerPlayer player) { return payload -> send(player, payload); }
	@SuppressWarnings("unchecked")
	public static <T extends CustomPacketPayload> boolean receive(ServerPlayer player, MinecraftServer server, T payload) {
		PlayPayloadHandler<T> handler = (PlayPayloadHandler<T>) RECEIVERS.get(payload.type().id());
		if (handler == null) return false;
		handler.receive(payload, new Context() {
			@Override public MinecraftServer server() { return server; }
			@Override public ServerPlayer player() { return player; }
			@Override public PacketSender responseSender() { return getSender(player); }
		});
		return true;
	}
	@FunctionalInterface
	public interface PlayPayloadHandler<T extends CustomPacketPayload> { void receive(T payload, Context context); }
	public interface Context {
		MinecraftServer server();
		ServerPlayer player();
		PacketSender responseSender();
	}
}
