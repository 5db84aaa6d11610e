// Stand-in for the host (Minecraft 26.2): where and how an entity is teleported.
package net.minecraft.world.level.portal;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * Has no set of relative components, unlike the game's transition, so position and rotations here
 * are always absolute.
 */
public record TeleportTransition(ServerLevel newLevel, Vec3 position, Vec3 deltaMovement, float yRot, float xRot, boolean missingRespawnBlock, boolean asPassenger, PostTeleportTransition postTeleportTransition) {
	public static final PostTeleportTransition DO_NOTHING = entity -> {};

	public TeleportTransition(ServerLevel newLevel, Vec3 position, Vec3 deltaMovement, float yRot, float xRot, PostTeleportTransition post) {
		this(newLevel, position, deltaMovement, yRot, xRot, false, false, post);
	}

	@FunctionalInterface
	public interface PostTeleportTransition { void onTransition(Entity entity); }
}
