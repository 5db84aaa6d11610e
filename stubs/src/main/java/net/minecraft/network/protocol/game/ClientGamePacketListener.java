// Stand-in for the host (Minecraft 26.2): client side of the game connection.
package net.minecraft.network.protocol.game;

import net.minecraft.network.PacketListener;

public interface ClientGamePacketListener extends PacketListener {
}
