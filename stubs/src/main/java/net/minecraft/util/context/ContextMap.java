// Stand-in for the host (Minecraft 26.2): typed key-value context (e.g. for recipe displays).
package net.minecraft.util.context;

import java.util.HashMap;
import java.util.Map;

public final class ContextMap {
	public static final ContextMap EMPTY = new ContextMap(Map.of());
	private final Map<Object, Object> params;

	public ContextMap() { this(Map.of()); }
	public ContextMap(Map<Object, Object> params) { this.params = new HashMap<>(params); }

}
