// Stand-in for the host (Minecraft 26.2): VillagerData, a villager's type, profession and level.
package net.minecraft.world.entity.npc.villager;

public record VillagerData(String type, String profession, int level) {
	public VillagerData withType(String type) { return new VillagerData(type, profession, level); }
	public VillagerData withProfession(String profession) { return new VillagerData(type, profession, level); }
	public VillagerData withLevel(int level) { return new VillagerData(type, profession, level); }
}
