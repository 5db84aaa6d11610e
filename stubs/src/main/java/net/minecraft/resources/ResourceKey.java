// Stand-in for the host (Minecraft 26.2): typed key (registry id + value id).
package net.minecraft.resources;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.Registry;

public final class ResourceKey<T> {
	/**
	 * Holds keys strongly, so interned keys are never freed; the game's intern map keeps weak
	 * values.
	 */
	private static final Map<String, ResourceKey<?>> VALUES = new ConcurrentHashMap<>();
	private final Identifier registryName;
	private final Identifier identifier;

	private ResourceKey(Identifier registryName, Identifier identifier) { this.registryName = registryName; this.identifier = identifier; }

	@SuppressWarnings("unchecked")
	private static <T> ResourceKey<T> intern(Identifier registryName, Identifier identifier) {
		return (ResourceKey<T>) VALUES.computeIfAbsent(registryName + " / " + identifier, k -> new ResourceKey<>(registryName, identifier));
	}

	public static <T> ResourceKey<T> create(ResourceKey<? extends Registry<T>> registry, Identifier identifier) { return intern(registry.identifier, identifier); }
	public static <T> ResourceKey<Registry<T>> createRegistryKey(Identifier registryName) { return intern(Registry.ROOT_REGISTRY_NAME, registryName); }

	public Identifier identifier() { return identifier; }

	@Override public String toString() { return "ResourceKey[" + registryName + " / " + identifier + "]"; }
}
