// Stand-in for the host (Minecraft 26.2): a registry value holder (direct, or a keyed reference).
package net.minecraft.core;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

public interface Holder<T> {
	T value();
	boolean isBound();
	Optional<ResourceKey<T>> unwrapKey();

	default boolean is(Identifier id) { return unwrapKey().map(k -> k.identifier().equals(id)).orElse(false); }
	default boolean is(ResourceKey<T> key) { return unwrapKey().map(k -> k == key).orElse(false); }
	default boolean is(TagKey<T> tag) { return false; }
	default boolean is(Holder<T> other) { return this == other || other != null && (unwrapKey().isPresent() ? unwrapKey().equals(other.unwrapKey()) : value() == other.value()); }

	static <T> Holder<T> direct(T value) { return new Direct<>(value); }

	record Direct<T>(T value) implements Holder<T> {
		public boolean isBound() { return true; }
		public Optional<ResourceKey<T>> unwrapKey() { return Optional.empty(); }
		@Override public String toString() { return "Direct{" + value + "}"; }
	}

	class Reference<T> implements Holder<T> {
		private final ResourceKey<T> key;
		private T value;
		private final Set<TagKey<T>> tags = new HashSet<>();

		public Reference(ResourceKey<T> key, T value) { this.key = key; this.value = value; }

		public ResourceKey<T> key() { return key; }
		@Override public T value() {
			if (value == null) throw new IllegalStateException("Trying to access unbound value '" + key + "' from registry");
			return value;
		}
		@Override public boolean isBound() { return value != null; }
		@Override public Optional<ResourceKey<T>> unwrapKey() { return Optional.of(key); }
		@Override public boolean is(ResourceKey<T> other) { return key == other; }
		@Override public boolean is(TagKey<T> tag) { return tags.contains(tag); }
		/**
		 * This stub always replaces the value; Minecraft throws when an intrusive holder is
		 * rebound to a different value.
		 */
		public void bindValue(T value) { this.value = value; }
		/**
		 * Tags only accumulate here, whereas Minecraft replaces the whole tag set on each bind.
		 */
		public void addTag(TagKey<T> tag) { tags.add(tag); }
		@Override public String toString() { return "Reference{" + key + "=" + value + "}"; }
	}
}
