// Stand-in for the host (Minecraft 26.2): TargetingConditions, range and selector for picking targets.
package net.minecraft.world.entity.ai.targeting;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;

public class TargetingConditions {
	private final boolean isCombat;
	private double range = -1.0;
	private Selector selector;
	private TargetingConditions(boolean isCombat) { this.isCombat = isCombat; }
	public static TargetingConditions forCombat() { return new TargetingConditions(true); }
	public static TargetingConditions forNonCombat() { return new TargetingConditions(false); }
	public TargetingConditions range(double range) { this.range = range; return this; }
	public TargetingConditions selector(Selector selector) { this.selector = selector; return this; }
	public boolean test(ServerLevel level, LivingEntity source, LivingEntity target) {
		if (source == target || target == null || !target.isAlive()) return false;
		if (range > 0 && source != null && source.distanceToSqr(target) > range * range) return false;
		return selector == null || selector.test(target, level);
	}
	public boolean isCombat() { return isCombat; }

	@FunctionalInterface
	public interface Selector {
		boolean test(LivingEntity target, ServerLevel level);
	}
}
