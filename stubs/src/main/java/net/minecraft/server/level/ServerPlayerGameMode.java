// Stand-in for the host (Minecraft 26.2): a server player's game mode (current and previous).
package net.minecraft.server.level;

import net.minecraft.world.level.GameType;

public class ServerPlayerGameMode {
	protected final ServerPlayer player;
	private GameType gameModeForPlayer = GameType.SURVIVAL;
	private GameType previousGameModeForPlayer;
	public ServerPlayerGameMode(ServerPlayer player) { this.player = player; }
	public GameType getGameModeForPlayer() { return gameModeForPlayer; }
	/**
	 * Minecraft also tells every client about the new mode. Here only the player's abilities
	 * change.
	 */
	public boolean changeGameModeForPlayer(GameType type) {
		if (type == gameModeForPlayer) return false;
		previousGameModeForPlayer = gameModeForPlayer;
		gameModeForPlayer = type;
		boolean creative = type == GameType.CREATIVE, spectator = type == GameType.SPECTATOR;
		player.getAbilities().instabuild = creative;
		player.getAbilities().invulnerable = creative || spectator;
		player.getAbilities().mayfly = creative || spectator;
		player.getAbilities().flying = spectator || (creative && player.getAbilities().flying);
		player.getAbilities().mayBuild = type != GameType.ADVENTURE && !spectator;
		player.noPhysics = spectator;
		return true;
	}
}
