// Stand-in for the host (Minecraft 26.2): ExperienceOrb, an orb worth some experience.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public class ExperienceOrb extends Entity {
	private int value;
	public ExperienceOrb(EntityType<? extends ExperienceOrb> type, Level level) { super(type, level); }
	public ExperienceOrb(Level level, double x, double y, double z, int value) { this(EntityTypes.EXPERIENCE_ORB, level); setPos(x, y, z); this.value = value; }
}
