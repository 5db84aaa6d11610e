// Stand-in for the host (Minecraft 26.2): Goal, an AI goal (inert: the stand-in runs no AI).
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;

public abstract class Goal {
	private final EnumSet<Flag> flags = EnumSet.noneOf(Flag.class);
	public boolean canUse() { return false; }
	public boolean canContinueToUse() { return canUse(); }
	public boolean isInterruptable() { return true; }
	public void start() {}
	public void stop() {}
	public boolean requiresUpdateEveryTick() { return false; }
	public void tick() {}
	public void setFlags(EnumSet<Flag> flags) { this.flags.clear(); this.flags.addAll(flags); }
	public EnumSet<Flag> getFlags() { return flags; }
	@Override public String toString() { return getClass().getSimpleName(); }

	public enum Flag { MOVE, LOOK, JUMP, TARGET }
}
