// Stand-in for the host (Minecraft 26.2): ItemEntity, a dropped item stack with its thrower, pickup delay and age.
package net.minecraft.world.entity.item;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemEntity extends Entity {
	public static final int LIFETIME = 6000;
	private ItemStack item = ItemStack.EMPTY;
	private int age;
	private int pickupDelay;
	private Entity owner;

	public ItemEntity(EntityType<? extends ItemEntity> type, Level level) { super(type, level); }
	public ItemEntity(Level level, double x, double y, double z, ItemStack stack) {
		this(EntityTypes.ITEM, level);
		setPos(x, y, z);
		setItem(stack);
	}
	public ItemEntity(Level level, double x, double y, double z, ItemStack stack, double dx, double dy, double dz) {
		this(level, x, y, z, stack);
		setDeltaMovement(dx, dy, dz);
	}

	public ItemStack getItem() { return item; }
	public void setItem(ItemStack stack) { this.item = stack; }
	public Entity getOwner() { return owner != null && !owner.isRemoved() ? owner : null; }
	public void setThrower(Entity thrower) { this.owner = thrower; }
	public void setDefaultPickUpDelay() { pickupDelay = 10; }

	/**
	 * Unlike the game, no gravity, movement or merging with nearby stacks happens here; only the
	 * delay and age counters advance.
	 */
	@Override public void tick() {
		if (item.isEmpty()) { discard(); return; }
		super.tick();
		if (pickupDelay > 0 && pickupDelay != Short.MAX_VALUE) pickupDelay--;
		if (age != Short.MIN_VALUE) age++;
		if (age >= LIFETIME) discard();
	}
}
