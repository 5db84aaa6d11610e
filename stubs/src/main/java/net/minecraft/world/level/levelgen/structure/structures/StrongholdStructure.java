// Stand-in for the host (Minecraft 26.2): the stronghold structure (not driven).
package net.minecraft.world.level.levelgen.structure.structures;

import java.util.Optional;
import net.minecraft.world.level.levelgen.structure.Structure;

public class StrongholdStructure extends Structure {
	@Override public Optional<GenerationStub> findGenerationPoint(GenerationContext context) { return Optional.of(new GenerationStub(context.chunkPos().getMiddleBlockPosition(40))); }
}
