// Stand-in for the host (Minecraft 26.2): map-backed registry (optionally with a default entry, or lenient for data-driven registries).
package net.minecraft.core;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public class MappedRegistry<T> implements Registry<T> {
	private final ResourceKey<? extends Registry<T>> key;
	private final Identifier defaultKey;
	private final boolean lenient;
	private final Map<Identifier, Holder.Reference<T>> byId = new LinkedHashMap<>();
	private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();
	private final List<T> byIndex = new ArrayList<>();
	private final Map<T, Integer> toIndex = new IdentityHashMap<>();

	public MappedRegistry(ResourceKey<? extends Registry<T>> key) { this(key, null, false); }

	public MappedRegistry(ResourceKey<? extends Registry<T>> key, Identifier defaultKey, boolean lenient) {
		this.key = key; this.defaultKey = defaultKey; this.lenient = lenient;
	}

	@Override public ResourceKey<? extends Registry<T>> key() { return key; }

	/**
	 * No frozen state is kept, so entries can be registered at any time; the game's registry
	 * throws once it has been frozen.
	 */
	@Override public synchronized Holder.Reference<T> registerEntry(ResourceKey<T> entryKey, T value) {
		Holder.Reference<T> ref = byId.get(entryKey.identifier());
		if (ref != null && ref.isBound() && ref.value() != value) throw new IllegalStateException("Adding duplicate key '" + entryKey + "' to registry");
		if (ref == null) { ref = new Holder.Reference<>(entryKey, value); byId.put(entryKey.identifier(), ref); }
		else ref.bindValue(value);
		byValue.put(value, ref);
		if (!toIndex.containsKey(value)) { toIndex.put(value, byIndex.size()); byIndex.add(value); }
		return ref;
	}

	private T defaultValue() {
		Holder.Reference<T> ref = defaultKey == null ? null : byId.get(defaultKey);
		return ref != null && ref.isBound() ? ref.value() : null;
	}

	@Override public Identifier getKey(T value) {
		Holder.Reference<T> ref = byValue.get(value);
		return ref != null ? ref.key().identifier() : defaultKey;
	}


	@Override public T getValue(Identifier id) {
		Holder.Reference<T> ref = id == null ? null : byId.get(id);
		return ref != null && ref.isBound() ? ref.value() : defaultValue();
	}

	@Override public T getValue(ResourceKey<T> entryKey) { return entryKey == null ? defaultValue() : getValue(entryKey.identifier()); }
	@Override public Optional<T> getOptional(Identifier id) { Holder.Reference<T> r = id == null ? null : byId.get(id); return r != null && r.isBound() ? Optional.of(r.value()) : Optional.empty(); }
	@Override public Optional<Holder.Reference<T>> get(Identifier id) { return Optional.ofNullable(byId.get(id)); }
	@Override public Optional<Holder.Reference<T>> get(ResourceKey<T> entryKey) { return Optional.ofNullable(byId.get(entryKey.identifier())); }

	@Override public synchronized Holder.Reference<T> getOrThrow(ResourceKey<T> entryKey) {
		Holder.Reference<T> ref = byId.get(entryKey.identifier());
		if (ref != null) return ref;
		if (!lenient) throw new IllegalStateException("Missing element " + entryKey);
		ref = new Holder.Reference<>(entryKey, null);
		byId.put(entryKey.identifier(), ref);
		return ref;
	}

	@Override public Set<Identifier> keySet() { return byId.entrySet().stream().filter(e -> e.getValue().isBound()).map(Map.Entry::getKey).collect(Collectors.toCollection(java.util.LinkedHashSet::new)); }
	@Override public boolean containsKey(Identifier id) { Holder.Reference<T> r = byId.get(id); return r != null && r.isBound(); }
	@Override public boolean containsKey(ResourceKey<T> entryKey) { return containsKey(entryKey.identifier()); }
	@Override public Holder<T> wrapAsHolder(T value) { Holder.Reference<T> ref = byValue.get(value); return ref != null ? ref : Holder.direct(value); }
	@Override public Iterator<T> iterator() { return new ArrayList<>(byIndex).iterator(); }
	@Override public String toString() { return "Registry[" + key.identifier() + "]"; }
}
