// Stand-in for the host (Minecraft 26.2): ServerGamePacketListenerImpl, a player's connection; keeps the packets sent and the kick.
package net.minecraft.server.network;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import net.minecraft.network.DisconnectionDetails;
import net.minecraft.network.chat.ChatType;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ServerboundChatCommandPacket;
import net.minecraft.network.protocol.game.ServerboundChatCommandSignedPacket;
import net.minecraft.network.protocol.game.ServerboundCommandSuggestionPacket;
import net.minecraft.network.protocol.game.ServerboundContainerClickPacket;
import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl {
	public ServerPlayer player;
	private final MinecraftServer server;
	private final List<Packet<?>> sentPackets = new CopyOnWriteArrayList<>();
	private Consumer<Packet<?>> packetListener = packet -> {};
	private Component disconnectReason;
	private boolean disconnected;

	public ServerGamePacketListenerImpl(MinecraftServer server, ServerPlayer player) {
		this.server = server;
		this.player = player;
		player.connection = this;
	}
	public ServerPlayer getPlayer() { return player; }

	public void send(Packet<?> packet) {
		if (disconnected) return;
		sentPackets.add(packet);
		packetListener.accept(packet);
	}
	public void setPacketListener(Consumer<Packet<?>> listener) { this.packetListener = listener == null ? packet -> {} : listener; }

	public void disconnect(Component reason) {
		if (disconnected) return;
		disconnectReason = reason;
		onDisconnect(new DisconnectionDetails(reason));
		disconnected = true;
	}
	public void onDisconnect(DisconnectionDetails details) {
		for (Consumer<ServerGamePacketListenerImpl> hook : server.disconnectHooks) hook.accept(this);
		server.getPlayerList().remove(player);
	}
	public Component getDisconnectReason() { return disconnectReason; }

	public void teleport(double x, double y, double z, float yRot, float xRot) { player.snapTo(x, y, z, yRot, xRot); }

	/**
	 * Both handlers ignore the packet. Minecraft moves the player on a move packet and handles
	 * digging, item dropping and hand swapping on a player-action packet.
	 */
	public void handleMovePlayer(ServerboundMovePlayerPacket packet) {}
	public void handlePlayerAction(ServerboundPlayerActionPacket packet) {}
	public void handleContainerClick(ServerboundContainerClickPacket packet) {
		if (player.containerMenu != null) player.containerMenu.clicked(packet.slotNum(), packet.buttonNum(), packet.containerInput(), player);
	}
	public void handleChatCommand(ServerboundChatCommandPacket packet) { performCommand(packet.command()); }
	public void handleSignedChatCommand(ServerboundChatCommandSignedPacket packet) { performCommand(packet.command()); }
	/**
	 * Ignored here. Minecraft answers with command suggestions for the typed text.
	 */
	public void handleCustomCommandSuggestions(ServerboundCommandSuggestionPacket packet) {}
	private void performCommand(String command) {
		if (server.getCommands() != null) server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), command);
	}

	public void handleChat(String message) { broadcastChatMessage(Component.literal(message)); }
	private void broadcastChatMessage(Component message) {
		server.getPlayerList().broadcastChatMessage(message, player, new ChatType.Bound(null, player.getDisplayName(), Optional.empty()));
	}
}
