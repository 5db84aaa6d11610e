// Stand-in for the host (Minecraft 26.2): an End gateway; leads to its exit, here a fixed point in the outer End.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.phys.Vec3;

public class EndGatewayBlock extends Block {
	public EndGatewayBlock(Properties properties) {
		super(properties);
	}

	public TeleportTransition getPortalDestination(ServerLevel level, Entity entity, BlockPos pos) {
		return new TeleportTransition(level, new Vec3(1000.5, 70, 0.5), Vec3.ZERO, entity.getYRot(), entity.getXRot(), TeleportTransition.DO_NOTHING);
	}
}
