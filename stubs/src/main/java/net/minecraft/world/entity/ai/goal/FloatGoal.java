// Stand-in for the host (Minecraft 26.2): FloatGoal, swim up in water (inert).
package net.minecraft.world.entity.ai.goal;

import net.minecraft.world.entity.Mob;

public class FloatGoal extends Goal {
	private final Mob mob;
	public FloatGoal(Mob mob) { this.mob = mob; }
	public Mob mob() { return mob; }
}
