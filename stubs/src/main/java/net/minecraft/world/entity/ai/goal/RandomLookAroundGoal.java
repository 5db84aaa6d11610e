// Stand-in for the host (Minecraft 26.2): RandomLookAroundGoal, look around idly (inert).
package net.minecraft.world.entity.ai.goal;

import net.minecraft.world.entity.Mob;

public class RandomLookAroundGoal extends Goal {
	private final Mob mob;
	public RandomLookAroundGoal(Mob mob) { this.mob = mob; }
	public Mob mob() { return mob; }
}
