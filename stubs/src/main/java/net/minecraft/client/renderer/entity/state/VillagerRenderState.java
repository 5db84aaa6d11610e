// Stand-in for the host (Minecraft 26.2): render state of a villager.
package net.minecraft.client.renderer.entity.state;

import net.minecraft.world.entity.npc.villager.VillagerData;

public class VillagerRenderState extends LivingEntityRenderState {
	public VillagerData villagerData;
	public boolean isUnhappy;
}
