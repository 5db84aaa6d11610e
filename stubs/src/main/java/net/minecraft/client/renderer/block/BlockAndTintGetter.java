// Stand-in for the host (Minecraft 26.2): block access used when tinting blocks.
package net.minecraft.client.renderer.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;

public interface BlockAndTintGetter {
	BlockEntity getBlockEntity(BlockPos pos);
}
