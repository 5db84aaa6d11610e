// Stand-in for the host (Minecraft 26.2): a mob that walks by path (no pathfinding).
package net.minecraft.world.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;

public abstract class PathfinderMob extends Mob {
	protected PathfinderMob(EntityType<? extends PathfinderMob> type, Level level) { super(type, level); }
	public float getWalkTargetValue(BlockPos pos, LevelReader level) { return 0.0F; }
}
