// Stand-in for the host (Minecraft 26.2): compound tag (string-keyed map of tags).
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

public final class CompoundTag implements Tag {
	private final Map<String, Tag> tags;

	/**
	 * Keys keep insertion order here, so write and toString list entries as they were put, while
	 * Minecraft's compound uses a HashMap with no fixed order.
	 */
	public CompoundTag() { this(new LinkedHashMap<>()); }
	CompoundTag(Map<String, Tag> tags) { this.tags = tags; }

	public byte getId() { return TAG_COMPOUND; }

	public void write(DataOutput output) throws IOException {
		for (Map.Entry<String, Tag> e : tags.entrySet()) {
			output.writeByte(e.getValue().getId());
			output.writeUTF(e.getKey());
			e.getValue().write(output);
		}
		output.writeByte(TAG_END);
	}

	public CompoundTag copy() {
		CompoundTag copy = new CompoundTag();
		tags.forEach((k, v) -> copy.tags.put(k, v.copy()));
		return copy;
	}

	public CompoundTag merge(CompoundTag other) {
		for (Map.Entry<String, Tag> e : other.tags.entrySet()) {
			if (e.getValue() instanceof CompoundTag sub && tags.get(e.getKey()) instanceof CompoundTag mine) mine.merge(sub);
			else tags.put(e.getKey(), e.getValue().copy());
		}
		return this;
	}

	@Override public Optional<CompoundTag> asCompound() { return Optional.of(this); }

	public int size() { return tags.size(); }
	public boolean isEmpty() { return tags.isEmpty(); }
	public boolean contains(String key) { return tags.containsKey(key); }
	public Tag get(String key) { return tags.get(key); }
	public Tag put(String key, Tag tag) { if (tag == null) throw new IllegalArgumentException("Invalid null NBT value with key " + key); return tags.put(key, tag); }
	public Tag remove(String key) { return tags.remove(key); }

	public void putInt(String key, int value) { tags.put(key, IntTag.valueOf(value)); }
	public void putLong(String key, long value) { tags.put(key, LongTag.valueOf(value)); }
	public void putFloat(String key, float value) { tags.put(key, FloatTag.valueOf(value)); }
	public void putDouble(String key, double value) { tags.put(key, DoubleTag.valueOf(value)); }
	public void putString(String key, String value) { tags.put(key, StringTag.valueOf(value)); }
	public void putBoolean(String key, boolean value) { tags.put(key, ByteTag.valueOf(value)); }

	private Optional<Tag> opt(String key) { return Optional.ofNullable(tags.get(key)); }

	public Optional<Integer> getInt(String key) { return opt(key).flatMap(Tag::asInt); }
	public int getIntOr(String key, int fallback) { return getInt(key).orElse(fallback); }
	public Optional<Long> getLong(String key) { return opt(key).flatMap(Tag::asLong); }
	public long getLongOr(String key, long fallback) { return getLong(key).orElse(fallback); }
	public Optional<Double> getDouble(String key) { return opt(key).flatMap(Tag::asDouble); }
	public double getDoubleOr(String key, double fallback) { return getDouble(key).orElse(fallback); }
	public Optional<Boolean> getBoolean(String key) { return opt(key).flatMap(Tag::asBoolean); }
	public boolean getBooleanOr(String key, boolean fallback) { return getBoolean(key).orElse(fallback); }
	public Optional<String> getString(String key) { return opt(key).flatMap(Tag::asString); }
	public String getStringOr(String key, String fallback) { return getString(key).orElse(fallback); }
	public Optional<CompoundTag> getCompound(String key) { return opt(key).flatMap(Tag::asCompound); }
	public CompoundTag getCompoundOrEmpty(String key) { return getCompound(key).orElseGet(CompoundTag::new); }

	@Override public boolean equals(Object o) { return o instanceof CompoundTag c && tags.equals(c.tags); }
	@Override public int hashCode() { return tags.hashCode(); }

	@Override public String toString() {
		StringBuilder out = new StringBuilder("{");
		boolean first = true;
		for (Map.Entry<String, Tag> e : tags.entrySet()) {
			if (!first) out.append(',');
			first = false;
			String k = e.getKey();
			out.append(k.matches("[A-Za-z0-9._+-]+") ? k : StringTag.quoteAndEscape(k)).append(':').append(e.getValue());
		}
		return out.append('}').toString();
	}
}
