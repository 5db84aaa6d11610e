// Stand-in for the host (Minecraft 26.2): Goal, an AI goal (inert: the stand-in runs no AI).
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;

public abstract class Goal {
	private final EnumSet<Flag> flags = EnumSet.noneOf(Flag.class);
	public void tick() {}
	@Override public String toString() { return getClass().getSimpleName(); }

	public enum Flag { MOVE, LOOK, JUMP, TARGET }
}
