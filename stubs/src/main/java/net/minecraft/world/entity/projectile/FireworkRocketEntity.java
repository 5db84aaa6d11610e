// Stand-in for the host (Minecraft 26.2): FireworkRocketEntity, a firework rocket with its item and lifetime.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * Ages one tick at a time and is discarded past its lifetime, with no boost or explosion as in
 * Minecraft.
 */
public class FireworkRocketEntity extends Projectile {
	private ItemStack item = ItemStack.EMPTY;
	private int life;
	private int lifetime = 20;

	public FireworkRocketEntity(EntityType<? extends FireworkRocketEntity> type, Level level) { super(type, level); }
	public FireworkRocketEntity(Level level, double x, double y, double z, ItemStack stack) {
		this(EntityTypes.FIREWORK_ROCKET, level);
		setPos(x, y, z);
		this.item = stack.copy();
		this.lifetime = 10 + getRandom().nextInt(6) + getRandom().nextInt(7);
	}
	@Override public void tick() {
		super.tick();
		if (++life > lifetime) discard();
	}
}
