// Stand-in for the host (Minecraft 26.2): server side of the game connection.
package net.minecraft.network.protocol.game;

import net.minecraft.network.PacketListener;

public interface ServerGamePacketListener extends PacketListener {
}
