// Stand-in for the host (Minecraft 26.2): result of a chunk load (value or error).
package net.minecraft.server.level;


public interface ChunkResult<T> {
	static <T> ChunkResult<T> of(T value) { return new Success<>(value); }
	T orElse(T fallback);

	record Success<T>(T value) implements ChunkResult<T> {
		@Override public T orElse(T fallback) { return value; }
	}
}
