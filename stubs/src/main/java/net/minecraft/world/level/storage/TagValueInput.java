// Stand-in for the host (Minecraft 26.2): ValueInput reading from a CompoundTag.
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import net.minecraft.nbt.CompoundTag;

public class TagValueInput implements ValueInput {
	private final CompoundTag tag;
	private final Map<String, Object> objects;

	TagValueInput(CompoundTag tag, Map<String, Object> objects) { this.tag = tag; this.objects = objects; }
	public static TagValueInput create(CompoundTag tag) { return new TagValueInput(tag, Map.of()); }

	@Override public boolean getBooleanOr(String key, boolean fallback) { return tag.getBooleanOr(key, fallback); }
	@Override public byte getByteOr(String key, byte fallback) { return tag.getByteOr(key, fallback); }
	@Override public int getIntOr(String key, int fallback) { return tag.getIntOr(key, fallback); }
	@Override public long getLongOr(String key, long fallback) { return tag.getLongOr(key, fallback); }
	@Override public float getFloatOr(String key, float fallback) { return tag.getFloatOr(key, fallback); }
	@Override public double getDoubleOr(String key, double fallback) { return tag.getDoubleOr(key, fallback); }
	@Override public String getStringOr(String key, String fallback) { return tag.getStringOr(key, fallback); }
	@Override public Optional<Integer> getInt(String key) { return tag.getInt(key); }
	@Override public Optional<Long> getLong(String key) { return tag.getLong(key); }
	@Override public Optional<String> getString(String key) { return tag.getString(key); }
	@Override public Optional<int[]> getIntArray(String key) { return tag.getIntArray(key); }
	@SuppressWarnings("unchecked")
	@Override public <T> Optional<T> read(String key, Codec<T> codec) { return Optional.ofNullable((T) objects.get(key)); }
	@SuppressWarnings("unchecked")
	@Override public Optional<ValueInput> child(String key) {
		Object sub = objects.get(key + "/");
		return tag.getCompound(key).map(c -> new TagValueInput(c, sub instanceof Map<?, ?> m ? (Map<String, Object>) m : Map.of()));
	}
	@Override public ValueInput childOrEmpty(String key) { return child(key).orElseGet(() -> create(new CompoundTag())); }
	@Override public Set<String> keySet() { return tag.keySet(); }
}
