// Stand-in for the host (Minecraft 26.2): access to all registries (built-in ones plus data-driven ones made on demand).
package net.minecraft.core;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public class RegistryAccess implements HolderLookup.Provider {
	public static final RegistryAccess BUILTIN = new RegistryAccess(true);
	public static final RegistryAccess EMPTY = new RegistryAccess(false);
	private final Map<Identifier, Registry<?>> registries = new LinkedHashMap<>();
	private final boolean createMissing;

	public RegistryAccess(boolean createMissing) { this.createMissing = createMissing; }

	public static RegistryAccess builtin() { return BUILTIN; }

	@SuppressWarnings({"unchecked", "rawtypes"})
	public synchronized <E> Optional<Registry<E>> lookup(ResourceKey<? extends Registry<? extends E>> key) {
		Registry<?> registry = registries.get(key.identifier());
		if (registry == null) registry = BuiltInRegistries.byKey(key.identifier());
		// With createMissing set, an unknown registry key gets a new empty registry that is cached
		// and returned, while Minecraft's lookup returns an empty Optional for a registry it does
		// not hold.
		if (registry == null && createMissing) {
			registry = new MappedRegistry<>((ResourceKey) key, null, true);
			registries.put(key.identifier(), registry);
		}
		return Optional.ofNullable((Registry<E>) registry);
	}

	@Override public <E> Registry<E> lookupOrThrow(ResourceKey<? extends Registry<? extends E>> key) {
		return this.<E>lookup(key).orElseThrow(() -> new IllegalStateException("Missing registry: " + key));
	}
}
