// Stand-in for the host (Minecraft 26.2): ScoreHolder, a name that scores are kept under.
package net.minecraft.world.scores;

public interface ScoreHolder {
	String getScoreboardName();
	static ScoreHolder forNameOnly(String name) { return () -> name; }
}
