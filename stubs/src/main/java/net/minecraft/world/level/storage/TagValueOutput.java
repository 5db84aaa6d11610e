// Stand-in for the host (Minecraft 26.2): ValueOutput writing into a CompoundTag.
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.nbt.CompoundTag;

public class TagValueOutput implements ValueOutput {
	private final CompoundTag tag;
	final Map<String, Object> objects;

	public TagValueOutput(CompoundTag tag) { this(tag, new HashMap<>()); }
	private TagValueOutput(CompoundTag tag, Map<String, Object> objects) { this.tag = tag; this.objects = objects; }
	public static TagValueOutput createWithoutContext() { return new TagValueOutput(new CompoundTag()); }
	public CompoundTag buildResult() { return tag; }

	@Override public void putBoolean(String key, boolean value) { tag.putBoolean(key, value); }
	@Override public void putInt(String key, int value) { tag.putInt(key, value); }
	@Override public void putLong(String key, long value) { tag.putLong(key, value); }
	@Override public void putFloat(String key, float value) { tag.putFloat(key, value); }
	@Override public void putDouble(String key, double value) { tag.putDouble(key, value); }
	@Override public void putString(String key, String value) { tag.putString(key, value); }
	/**
	 * Ignores the codec and keeps the object in a side map, not the tag, so buildResult lacks it;
	 * the game encodes into the tag.
	 */
	@Override public <T> void store(String key, Codec<T> codec, T value) { objects.put(key, value); }
}
