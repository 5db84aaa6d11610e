// Stand-in for the host (Minecraft 26.2): AreaEffectCloud, a lingering cloud with an owner, radius and duration.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public class AreaEffectCloud extends Entity {
	private LivingEntity owner;
	private float radius = 3.0F;
	private int duration = 600;
	private int waitTime = 20;

	public AreaEffectCloud(EntityType<? extends AreaEffectCloud> type, Level level) { super(type, level); }
	public AreaEffectCloud(Level level, double x, double y, double z) { this(EntityTypes.AREA_EFFECT_CLOUD, level); setPos(x, y, z); }
	public LivingEntity getOwner() { return owner; }
	@Override public void tick() {
		super.tick();
		if (tickCount >= waitTime + duration) discard();
	}
}
