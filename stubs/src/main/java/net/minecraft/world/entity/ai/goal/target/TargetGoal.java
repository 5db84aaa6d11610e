// Stand-in for the host (Minecraft 26.2): TargetGoal, base of target-picking goals (inert).
package net.minecraft.world.entity.ai.goal.target;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;

public abstract class TargetGoal extends Goal {
	protected final Mob mob;
	protected final boolean mustSee;
	private final boolean mustReach;
	public TargetGoal(Mob mob, boolean mustSee) { this(mob, mustSee, false); }
	public TargetGoal(Mob mob, boolean mustSee, boolean mustReach) { this.mob = mob; this.mustSee = mustSee; this.mustReach = mustReach; }
}
