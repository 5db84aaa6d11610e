// Stand-in for the host (Minecraft 26.2): WrappedGoal, a goal with its priority in a GoalSelector.
package net.minecraft.world.entity.ai.goal;

public class WrappedGoal extends Goal {
	private final int priority;
	private final Goal goal;
	public WrappedGoal(int priority, Goal goal) { this.priority = priority; this.goal = goal; }
}
