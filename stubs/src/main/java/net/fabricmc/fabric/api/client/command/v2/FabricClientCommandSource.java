// Stand-in for the host (Fabric API): source of client-side commands.
package net.fabricmc.fabric.api.client.command.v2;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

public interface FabricClientCommandSource {
	void sendFeedback(Component message);

	void sendError(Component message);

	default Minecraft getClient() { return Minecraft.getInstance(); }

	default Player getPlayer() { return getClient().player; }

	default boolean attended() { return true; }
}
