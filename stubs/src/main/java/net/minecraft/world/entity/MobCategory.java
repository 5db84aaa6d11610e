// Stand-in for the host (Minecraft 26.2): spawn categories of entity types.
package net.minecraft.world.entity;

public enum MobCategory {
	MONSTER("monster", 70, false), CREATURE("creature", 10, true), AMBIENT("ambient", 15, true), WATER_CREATURE("water_creature", 5, true), MISC("misc", -1, true);
	private final String name; private final int max; private final boolean friendly;
	MobCategory(String name, int max, boolean friendly) { this.name = name; this.max = max; this.friendly = friendly; }
}
