// Stand-in for the host (Minecraft 26.2): command completions answered to a client request.
package net.minecraft.network.protocol.game;

import com.mojang.brigadier.suggestion.Suggestions;
import net.minecraft.network.protocol.Packet;

public record ClientboundCommandSuggestionsPacket(int id, Suggestions suggestions) implements Packet<ClientGamePacketListener> {
}
