// Stand-in for the host (Minecraft 26.2): the End portal; into the End from elsewhere, back to the overworld spawn from the End.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.phys.Vec3;

public class EndPortalBlock extends Block {
	public EndPortalBlock(Properties properties) {
		super(properties);
	}

	public TeleportTransition getPortalDestination(ServerLevel level, Entity entity, BlockPos pos) {
		boolean inEnd = Level.END.equals(level.dimension());
		ServerLevel target = level.getServer().getLevel(inEnd ? Level.OVERWORLD : Level.END);
		if (target == null) return null;
		Vec3 position = inEnd ? Vec3.atBottomCenterOf(target.getSharedSpawnPos()) : new Vec3(100.5, 49, 0.5);
		return new TeleportTransition(target, position, Vec3.ZERO, entity.getYRot(), entity.getXRot(), TeleportTransition.DO_NOTHING);
	}
}
