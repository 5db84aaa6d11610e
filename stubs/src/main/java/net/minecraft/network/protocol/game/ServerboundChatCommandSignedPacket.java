// Stand-in for the host (Minecraft 26.2): a signed command typed by a client (without the slash).
package net.minecraft.network.protocol.game;

import java.time.Instant;
import net.minecraft.network.protocol.Packet;

public record ServerboundChatCommandSignedPacket(String command, Instant timeStamp, long salt) implements Packet<ServerGamePacketListener> {
	public ServerboundChatCommandSignedPacket(String command) { this(command, Instant.now(), 0L); }
}
