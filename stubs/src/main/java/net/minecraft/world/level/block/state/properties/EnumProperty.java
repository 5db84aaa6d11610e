// Stand-in for the host (Minecraft 26.2): enum-valued block state property.
package net.minecraft.world.level.block.state.properties;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public final class EnumProperty<T extends Enum<T>> extends Property<T> {
	private final List<T> values;

	private EnumProperty(String name, Class<T> clazz, List<T> values) { super(name, clazz); this.values = List.copyOf(values); }
	public static <T extends Enum<T>> EnumProperty<T> create(String name, Class<T> clazz) { return new EnumProperty<>(name, clazz, Arrays.asList(clazz.getEnumConstants())); }
	@SafeVarargs
	public static <T extends Enum<T>> EnumProperty<T> create(String name, Class<T> clazz, T... values) { return new EnumProperty<>(name, clazz, Arrays.asList(values)); }
	@Override public List<T> getPossibleValues() { return values; }
	/**
	 * This stub uses the lowercased constant name, while Minecraft requires StringRepresentable
	 * enums and uses getSerializedName.
	 */
	@Override public String getName(T value) { return value.name().toLowerCase(Locale.ROOT); }
}
