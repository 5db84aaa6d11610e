// Stand-in for the host (Minecraft 26.2): a data format that also knows the registries (delegates to the wrapped ops).
package net.minecraft.resources;

import com.google.gson.JsonElement;
import com.mojang.serialization.DynamicOps;
import net.minecraft.core.HolderLookup;

public class RegistryOps<T> implements DynamicOps<T> {
	private final DynamicOps<T> delegate;
	/**
	 * Stored but never consulted here, while the game's RegistryOps resolves registry entries
	 * through it.
	 */
	private final HolderLookup.Provider lookupProvider;

	private RegistryOps(DynamicOps<T> delegate, HolderLookup.Provider lookupProvider) { this.delegate = delegate; this.lookupProvider = lookupProvider; }

	public static <T> RegistryOps<T> create(DynamicOps<T> delegate, HolderLookup.Provider lookupProvider) {
		return new RegistryOps<>(delegate instanceof RegistryOps<T> r ? r.delegate : delegate, lookupProvider);
	}


	@Override public JsonElement toJson(T value) { return delegate.toJson(value); }
	@Override public T fromJson(JsonElement json) { return delegate.fromJson(json); }
	@Override public T empty() { return delegate.empty(); }
}
