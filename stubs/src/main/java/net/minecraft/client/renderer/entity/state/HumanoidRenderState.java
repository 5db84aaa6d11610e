// Stand-in for the host (Minecraft 26.2): render state of a humanoid (arms, crouching, equipment).
package net.minecraft.client.renderer.entity.state;

import net.minecraft.world.item.ItemStack;

public class HumanoidRenderState extends LivingEntityRenderState {
	public float swimAmount, attackTime, speedValue = 1.0F, maxCrossbowChargeDuration, ticksUsingItem;
	public boolean isCrouching, isFallFlying, isVisuallySwimming, isPassenger, isUsingItem;
	public ItemStack headEquipment = ItemStack.EMPTY;
	public ItemStack chestEquipment = ItemStack.EMPTY;
	public ItemStack legsEquipment = ItemStack.EMPTY;
	public ItemStack feetEquipment = ItemStack.EMPTY;
}
