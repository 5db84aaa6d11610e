// Stand-in for the host (Minecraft 26.2): LightningBolt, a bolt (optionally visual only) with the player who caused it; gone after a few ticks.
package net.minecraft.world.entity;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

public class LightningBolt extends Entity {
	private boolean visualOnly;
	private ServerPlayer cause;
	private int life = 2;

	public LightningBolt(EntityType<? extends LightningBolt> type, Level level) { super(type, level); }
	public void setVisualOnly(boolean visualOnly) { this.visualOnly = visualOnly; }
	public void setCause(ServerPlayer cause) { this.cause = cause; }
	@Override public void tick() {
		super.tick();
		if (--life < 0) discard();
	}
}
