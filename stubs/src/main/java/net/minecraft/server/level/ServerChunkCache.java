// Stand-in for the host (Minecraft 26.2): chunk source of a ServerLevel (every chunk is always available).
package net.minecraft.server.level;

import java.util.concurrent.CompletableFuture;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;

public class ServerChunkCache {
	private final ServerLevel level;
	private int saves;

	public ServerChunkCache(ServerLevel level) { this.level = level; }
	public CompletableFuture<ChunkResult<ChunkAccess>> getChunkFuture(int x, int z, ChunkStatus status, boolean create) { return CompletableFuture.completedFuture(ChunkResult.of(level.getChunk(x, z))); }
	public void save(boolean flush) { saves++; }
}
