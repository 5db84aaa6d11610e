// Stand-in for the host (Minecraft 26.2): the fluid in a block position (empty, water or lava).
package net.minecraft.world.level.material;

public final class FluidState {
	public static final FluidState EMPTY = new FluidState("empty", 0);
	public static final FluidState WATER = new FluidState("water", 8);
	public static final FluidState LAVA = new FluidState("lava", 8);
	private final String name;
	private final int amount;

	private FluidState(String name, int amount) { this.name = name; this.amount = amount; }
	public boolean isEmpty() { return this == EMPTY; }
	@Override public String toString() { return "FluidState{" + name + "}"; }
}
