// Stand-in for the host (Minecraft 26.2): HurtByTargetGoal, target whoever hurt the mob (inert).
package net.minecraft.world.entity.ai.goal.target;

import java.util.List;
import net.minecraft.world.entity.PathfinderMob;

public class HurtByTargetGoal extends TargetGoal {
	private final List<Class<?>> toIgnoreDamage;
	public HurtByTargetGoal(PathfinderMob mob, Class<?>... toIgnoreDamage) { super(mob, true); this.toIgnoreDamage = List.of(toIgnoreDamage); }
}
