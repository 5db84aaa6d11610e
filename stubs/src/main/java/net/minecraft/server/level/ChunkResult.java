// Stand-in for the host (Minecraft 26.2): result of a chunk load (value or error).
package net.minecraft.server.level;

import java.util.Optional;

public interface ChunkResult<T> {
	static <T> ChunkResult<T> of(T value) { return new Success<>(value); }
	static <T> ChunkResult<T> error(String message) { return new Fail<>(message); }
	boolean isSuccess();
	T orElse(T fallback);
	String getError();
	default Optional<T> asOptional() { return Optional.ofNullable(orElse(null)); }

	record Success<T>(T value) implements ChunkResult<T> {
		@Override public boolean isSuccess() { return true; }
		@Override public T orElse(T fallback) { return value; }
		@Override public String getError() { return null; }
	}
	record Fail<T>(String error) implements ChunkResult<T> {
		@Override public boolean isSuccess() { return false; }
		@Override public T orElse(T fallback) { return fallback; }
		@Override public String getError() { return error; }
	}
}
