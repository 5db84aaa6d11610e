// Stand-in for the host (Minecraft 26.2): who a collision shape is computed for.
package net.minecraft.world.phys.shapes;

import net.minecraft.world.entity.Entity;

public interface CollisionContext {
	static CollisionContext empty() { return EntityCollisionContext.EMPTY; }
	static CollisionContext of(Entity entity) { return new EntityCollisionContext(entity); }
}
