// Stand-in for the host (Minecraft 26.2): GoalSelector, a mob's goals by priority (kept as a record of config, not run).
package net.minecraft.world.entity.ai.goal;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.Predicate;

public class GoalSelector {
	private final Set<WrappedGoal> availableGoals = new LinkedHashSet<>();
	public void addGoal(int priority, Goal goal) { availableGoals.add(new WrappedGoal(priority, goal)); }
	public void removeGoal(Goal goal) { availableGoals.removeIf(wrapped -> wrapped.getGoal() == goal); }
	public void removeAllGoals(Predicate<Goal> filter) { availableGoals.removeIf(wrapped -> filter.test(wrapped.getGoal())); }
	public Set<WrappedGoal> getAvailableGoals() { return Collections.unmodifiableSet(availableGoals); }
	public void tick() {}
	public void tickRunningGoals(boolean tickAll) {}
}
