// Stand-in for the host (Minecraft 26.2): a registry of values by id (map-backed implementation in MappedRegistry).
package net.minecraft.core;

import java.util.Optional;
import java.util.Set;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public interface Registry<T> extends HolderLookup.RegistryLookup<T>, Iterable<T> {
	Identifier ROOT_REGISTRY_NAME = Identifier.withDefaultNamespace("root");

	@Override ResourceKey<? extends Registry<T>> key();

	Holder.Reference<T> registerEntry(ResourceKey<T> key, T value);
	Identifier getKey(T value);
	T getValue(Identifier id);
	T getValue(ResourceKey<T> key);
	Optional<Holder.Reference<T>> get(Identifier id);
	@Override Optional<Holder.Reference<T>> get(ResourceKey<T> key);
	Set<Identifier> keySet();
	boolean containsKey(Identifier id);
	boolean containsKey(ResourceKey<T> key);
	Holder<T> wrapAsHolder(T value);

	default Optional<T> getOptional(Identifier id) { return Optional.ofNullable(getValue(id)); }
	default Optional<T> getOptional(ResourceKey<T> key) { return Optional.ofNullable(getValue(key)); }

	static <V, T extends V> T register(Registry<V> registry, Identifier id, T value) {
		return register(registry, ResourceKey.create(registry.key(), id), value);
	}

	static <V, T extends V> T register(Registry<V> registry, ResourceKey<V> key, T value) {
		registry.registerEntry(key, value);
		return value;
	}

	static <T> Holder.Reference<T> registerForHolder(Registry<T> registry, ResourceKey<T> key, T value) { return registry.registerEntry(key, value); }
	static <T> Holder.Reference<T> registerForHolder(Registry<T> registry, Identifier id, T value) { return registerForHolder(registry, ResourceKey.create(registry.key(), id), value); }
}
