// Stand-in for the host (Minecraft 26.2): read side of saved entity/block entity data.
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;
import java.util.Optional;

public interface ValueInput {
	boolean getBooleanOr(String key, boolean fallback);
	int getIntOr(String key, int fallback);
	double getDoubleOr(String key, double fallback);
	String getStringOr(String key, String fallback);
	Optional<Long> getLong(String key);
	<T> Optional<T> read(String key, Codec<T> codec);
}
