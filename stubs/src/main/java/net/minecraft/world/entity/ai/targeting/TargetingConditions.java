// Stand-in for the host (Minecraft 26.2): TargetingConditions, range and selector for picking targets.
package net.minecraft.world.entity.ai.targeting;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;

public class TargetingConditions {
	private final boolean isCombat;
	private double range = -1.0;
	private Selector selector;
	private TargetingConditions(boolean isCombat) { this.isCombat = isCombat; }

	@FunctionalInterface
	public interface Selector {
		boolean test(LivingEntity target, ServerLevel level);
	}
}
