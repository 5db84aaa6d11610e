// Stand-in for the host (Minecraft 26.2): a named block state property with a finite value set.
package net.minecraft.world.level.block.state.properties;

import java.util.List;
import java.util.Optional;

/**
 * This stub compares properties by identity, while Minecraft's Property compares them by name and
 * value class.
 */
public abstract class Property<T extends Comparable<T>> {
	private final String name;
	private final Class<T> clazz;

	protected Property(String name, Class<T> clazz) { this.name = name; this.clazz = clazz; }
	public String getName() { return name; }
	public Class<T> getValueClass() { return clazz; }
	public abstract List<T> getPossibleValues();
	public abstract String getName(T value);
	public Optional<T> getValue(String text) {
		for (T v : getPossibleValues()) if (getName(v).equals(text)) return Optional.of(v);
		return Optional.empty();
	}
	@Override public String toString() { return getClass().getSimpleName() + "{name=" + name + ", values=" + getPossibleValues() + "}"; }
}
