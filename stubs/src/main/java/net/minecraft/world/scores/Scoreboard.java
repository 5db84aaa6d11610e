// Stand-in for the host (Minecraft 26.2): Scoreboard, scores per holder and objective, and team membership by name.
package net.minecraft.world.scores;

import java.util.HashMap;
import java.util.Map;

public class Scoreboard {
	private final Map<String, Map<String, Integer>> scores = new HashMap<>();
	private final Map<String, PlayerTeam> teamsByPlayer = new HashMap<>();

	public void resetAllPlayerScores(ScoreHolder holder) { scores.remove(holder.getScoreboardName()); }

	public PlayerTeam getPlayersTeam(String player) { return teamsByPlayer.get(player); }
	public boolean removePlayerFromTeam(String player) {
		PlayerTeam team = teamsByPlayer.remove(player);
		if (team == null) return false;
		team.getPlayers().remove(player);
		return true;
	}
}
