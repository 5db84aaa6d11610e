// Stand-in for the host (Minecraft 26.2): ValueInput reading from a CompoundTag.
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;
import java.util.Map;
import java.util.Optional;
import net.minecraft.nbt.CompoundTag;

public class TagValueInput implements ValueInput {
	private final CompoundTag tag;
	private final Map<String, Object> objects;

	TagValueInput(CompoundTag tag, Map<String, Object> objects) { this.tag = tag; this.objects = objects; }
	public static TagValueInput create(CompoundTag tag) { return new TagValueInput(tag, Map.of()); }

	@Override public boolean getBooleanOr(String key, boolean fallback) { return tag.getBooleanOr(key, fallback); }
	@Override public int getIntOr(String key, int fallback) { return tag.getIntOr(key, fallback); }
	@Override public double getDoubleOr(String key, double fallback) { return tag.getDoubleOr(key, fallback); }
	@Override public String getStringOr(String key, String fallback) { return tag.getStringOr(key, fallback); }
	@Override public Optional<Long> getLong(String key) { return tag.getLong(key); }
	/**
	 * Ignores the codec and looks only in the side map, which create fills with nothing, so read
	 * gives empty; the game decodes from the tag.
	 */
	@SuppressWarnings("unchecked")
	@Override public <T> Optional<T> read(String key, Codec<T> codec) { return Optional.ofNullable((T) objects.get(key)); }
}
