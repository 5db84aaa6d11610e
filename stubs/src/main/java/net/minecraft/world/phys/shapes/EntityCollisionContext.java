// Stand-in for the host (Minecraft 26.2): collision context tied to an entity.
package net.minecraft.world.phys.shapes;

import net.minecraft.world.entity.Entity;

public class EntityCollisionContext implements CollisionContext {
	static final EntityCollisionContext EMPTY = new EntityCollisionContext(null);
	private final Entity entity;

	public EntityCollisionContext(Entity entity) { this.entity = entity; }
	public Entity getEntity() { return entity; }
}
