// Stand-in for the host (Minecraft 26.2): PlayerTeam, a named scoreboard team and its member names.
package net.minecraft.world.scores;

import java.util.Collection;
import java.util.LinkedHashSet;

public class PlayerTeam {
	private final Scoreboard scoreboard;
	private final String name;
	private final Collection<String> players = new LinkedHashSet<>();
	public PlayerTeam(Scoreboard scoreboard, String name) { this.scoreboard = scoreboard; this.name = name; }
	public Collection<String> getPlayers() { return players; }
}
