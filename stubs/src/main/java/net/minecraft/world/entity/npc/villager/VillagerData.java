// Stand-in for the host (Minecraft 26.2): VillagerData, a villager's type, profession and level.
package net.minecraft.world.entity.npc.villager;

public record VillagerData(String type, String profession, int level) {
}
