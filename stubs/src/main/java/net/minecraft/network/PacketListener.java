// Stand-in for the host (Minecraft 26.2): receiver side of a connection.
package net.minecraft.network;

public interface PacketListener {
	default void onDisconnect(DisconnectionDetails details) {}
}
