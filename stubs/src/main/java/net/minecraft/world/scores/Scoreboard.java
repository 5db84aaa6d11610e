// Stand-in for the host (Minecraft 26.2): Scoreboard, scores per holder and objective, and team membership by name.
package net.minecraft.world.scores;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class Scoreboard {
	private final Map<String, Map<String, Integer>> scores = new HashMap<>();
	private final Map<String, PlayerTeam> teams = new LinkedHashMap<>();
	private final Map<String, PlayerTeam> teamsByPlayer = new HashMap<>();

	public int getScore(ScoreHolder holder, String objective) { return scores.getOrDefault(holder.getScoreboardName(), Map.of()).getOrDefault(objective, 0); }
	public void setScore(ScoreHolder holder, String objective, int value) { scores.computeIfAbsent(holder.getScoreboardName(), k -> new HashMap<>()).put(objective, value); }
	public void resetAllPlayerScores(ScoreHolder holder) { scores.remove(holder.getScoreboardName()); }
	public void resetSinglePlayerScore(ScoreHolder holder, String objective) { Map<String, Integer> map = scores.get(holder.getScoreboardName()); if (map != null) map.remove(objective); }

	public PlayerTeam getPlayerTeam(String name) { return teams.get(name); }
	public PlayerTeam addPlayerTeam(String name) { return teams.computeIfAbsent(name, n -> new PlayerTeam(this, n)); }
	public void removePlayerTeam(PlayerTeam team) { teams.remove(team.getName()); team.getPlayers().forEach(teamsByPlayer::remove); }
	public java.util.Collection<PlayerTeam> getPlayerTeams() { return teams.values(); }
	public PlayerTeam getPlayersTeam(String player) { return teamsByPlayer.get(player); }
	public boolean addPlayerToTeam(String player, PlayerTeam team) {
		removePlayerFromTeam(player);
		teamsByPlayer.put(player, team);
		team.getPlayers().add(player);
		return true;
	}
	public boolean removePlayerFromTeam(String player) {
		PlayerTeam team = teamsByPlayer.remove(player);
		if (team == null) return false;
		team.getPlayers().remove(player);
		return true;
	}
}
