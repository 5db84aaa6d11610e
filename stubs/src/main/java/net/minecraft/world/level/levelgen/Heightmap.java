// Stand-in for the host (Minecraft 26.2): heightmap kinds and which blocks they count.
package net.minecraft.world.level.levelgen;

import java.util.function.Predicate;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.state.BlockState;

public final class Heightmap {
	private Heightmap() {}

	/**
	 * Each type keeps only its block predicate; the game's types also carry a serialization key
	 * and a usage.
	 */
	public enum Types {
		WORLD_SURFACE_WG(s -> !s.isAir()),
		WORLD_SURFACE(s -> !s.isAir()),
		OCEAN_FLOOR_WG(BlockState::blocksMotion),
		OCEAN_FLOOR(BlockState::blocksMotion),
		MOTION_BLOCKING(s -> s.blocksMotion() || !s.getFluidState().isEmpty()),
		MOTION_BLOCKING_NO_LEAVES(s -> (s.blocksMotion() || !s.getFluidState().isEmpty()) && !s.is(BlockTags.LEAVES));

		private final Predicate<BlockState> isOpaque;

		Types(Predicate<BlockState> isOpaque) { this.isOpaque = isOpaque; }
		public Predicate<BlockState> isOpaque() { return isOpaque; }
	}
}
