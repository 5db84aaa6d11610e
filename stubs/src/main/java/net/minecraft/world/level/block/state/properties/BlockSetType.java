// Stand-in for the host (Minecraft 26.2): a wood/stone set that buttons, doors and plates belong to.
package net.minecraft.world.level.block.state.properties;

/**
 * Minecraft's record also holds sounds and pressure-plate sensitivity, but this stub keeps only
 * these three fields.
 */
public record BlockSetType(String name, boolean canOpenByHand, boolean canButtonBeActivatedByArrows) {
	public static final BlockSetType IRON = new BlockSetType("iron", false, false);
	public static final BlockSetType GOLD = new BlockSetType("gold", false, true);
	public static final BlockSetType STONE = new BlockSetType("stone", true, false);
	public static final BlockSetType POLISHED_BLACKSTONE = new BlockSetType("polished_blackstone", true, false);
	public static final BlockSetType OAK = new BlockSetType("oak", true, true);
	public static final BlockSetType DARK_OAK = new BlockSetType("dark_oak", true, true);

	public BlockSetType(String name) { this(name, true, true); }
}
