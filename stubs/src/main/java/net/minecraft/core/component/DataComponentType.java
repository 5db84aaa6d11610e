// Stand-in for the host (Minecraft 26.2): the type of an item data component (a key with a value type).
package net.minecraft.core.component;

import net.minecraft.resources.Identifier;

public final class DataComponentType<T> {
	private final Identifier id;

	public DataComponentType(Identifier id) { this.id = id; }

	@Override public String toString() { return String.valueOf(id); }
}
