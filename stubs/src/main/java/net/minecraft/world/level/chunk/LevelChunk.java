// Stand-in for the host (Minecraft 26.2): a loaded chunk of a level (always "loaded" in the stand-in).
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

public class LevelChunk extends ChunkAccess {
	public LevelChunk(Level level, ChunkPos pos) { super(level, pos); }
}
