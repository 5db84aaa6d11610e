// Stand-in for the host (Minecraft 26.2): integer range block state property.
package net.minecraft.world.level.block.state.properties;

import java.util.ArrayList;
import java.util.List;

public final class IntegerProperty extends Property<Integer> {
	private final int min;
	private final int max;
	private final List<Integer> values;

	private IntegerProperty(String name, int min, int max) {
		super(name, Integer.class);
		// This stub accepts max equal to min and a negative min, both of which Minecraft rejects.
		if (max < min) throw new IllegalArgumentException("Max value of " + name + " must be greater than min");
		this.min = min; this.max = max;
		List<Integer> v = new ArrayList<>();
		for (int i = min; i <= max; i++) v.add(i);
		this.values = List.copyOf(v);
	}
	public static IntegerProperty create(String name, int min, int max) { return new IntegerProperty(name, min, max); }
	@Override public List<Integer> getPossibleValues() { return values; }
	@Override public String getName(Integer value) { return value.toString(); }
}
