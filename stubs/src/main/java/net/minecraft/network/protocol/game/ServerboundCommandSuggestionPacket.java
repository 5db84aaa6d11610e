// Stand-in for the host (Minecraft 26.2): a client asks for completions of a partial command.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ServerboundCommandSuggestionPacket(int id, String command) implements Packet<ServerGamePacketListener> {
	public int getId() { return id; }
	public String getCommand() { return command; }
}
