// Stand-in for the host (Minecraft 26.2): Villager, a villager with its VillagerData (no trading AI).
package net.minecraft.world.entity.npc.villager;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;

public class Villager extends PathfinderMob {
	private VillagerData villagerData = createDefaultVillagerData();

	public Villager(EntityType<? extends Villager> type, Level level) { super(type, level); }
	public static VillagerData createDefaultVillagerData() { return new VillagerData("minecraft:plains", "minecraft:none", 1); }
}
