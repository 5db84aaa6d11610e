// Stand-in for the host (Minecraft 26.2): read side of saved entity/block entity data.
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;
import java.util.Optional;
import java.util.Set;

public interface ValueInput {
	boolean getBooleanOr(String key, boolean fallback);
	byte getByteOr(String key, byte fallback);
	int getIntOr(String key, int fallback);
	long getLongOr(String key, long fallback);
	float getFloatOr(String key, float fallback);
	double getDoubleOr(String key, double fallback);
	String getStringOr(String key, String fallback);
	Optional<Integer> getInt(String key);
	Optional<Long> getLong(String key);
	Optional<String> getString(String key);
	Optional<int[]> getIntArray(String key);
	<T> Optional<T> read(String key, Codec<T> codec);
	Optional<ValueInput> child(String key);
	ValueInput childOrEmpty(String key);
	Set<String> keySet();
}
