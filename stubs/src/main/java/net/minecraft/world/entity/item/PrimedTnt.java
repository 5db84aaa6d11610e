// Stand-in for the host (Minecraft 26.2): PrimedTnt, lit TNT with its owner and fuse (removed when the fuse runs out; no explosion).
package net.minecraft.world.entity.item;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class PrimedTnt extends net.minecraft.world.entity.Entity {
	private LivingEntity owner;
	private int fuse = 80;

	public PrimedTnt(EntityType<? extends PrimedTnt> type, Level level) { super(type, level); }
	public PrimedTnt(Level level, double x, double y, double z, LivingEntity owner) {
		this(EntityTypes.TNT, level);
		setPos(x, y, z);
		this.owner = owner;
	}
	public LivingEntity getOwner() { return owner; }
	@Override public void tick() {
		super.tick();
		if (--fuse <= 0) discard();
	}
}
