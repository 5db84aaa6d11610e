// Stand-in for the host (Minecraft 26.2): server-side vault data (which players were rewarded).
package net.minecraft.world.level.block.entity.vault;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import net.minecraft.world.entity.player.Player;

public class VaultServerData {
	private final Set<UUID> rewardedPlayers = new HashSet<>();

	boolean hasRewardedPlayer(Player player) { return rewardedPlayers.contains(player.getUUID()); }
	public void addToRewardedPlayers(Player player) { rewardedPlayers.add(player.getUUID()); }
}
