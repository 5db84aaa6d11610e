// Stand-in for the host (Minecraft 26.2): a generated structure type (not driven).
package net.minecraft.world.level.levelgen.structure;

import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;

public abstract class Structure {
	protected abstract Optional<GenerationStub> findGenerationPoint(GenerationContext context);

	public record GenerationContext(ChunkPos chunkPos, long seed) {}
	public record GenerationStub(BlockPos position) {}
}
