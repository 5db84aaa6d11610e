// Stand-in for the host (Minecraft 26.2): renderer of humanoid mobs; fills humanoid render state.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

public abstract class HumanoidMobRenderer<T extends Mob, S extends HumanoidRenderState, M extends HumanoidModel<S>> extends LivingEntityRenderer<T, S, M> {
	public HumanoidMobRenderer(EntityRendererProvider.Context context, M model, float shadowRadius) {
		super(context, model, shadowRadius);
	}

	/**
	 * Fills only crouching and the four armour slots, ignoring partialTick and the resolver, where
	 * the game fills far more humanoid state.
	 */
	public static void extractHumanoidRenderState(LivingEntity entity, HumanoidRenderState state, float partialTick, ItemModelResolver itemModelResolver) {
		state.isCrouching = entity.isCrouching();
		state.headEquipment = entity.getItemBySlot(EquipmentSlot.HEAD);
		state.chestEquipment = entity.getItemBySlot(EquipmentSlot.CHEST);
		state.legsEquipment = entity.getItemBySlot(EquipmentSlot.LEGS);
		state.feetEquipment = entity.getItemBySlot(EquipmentSlot.FEET);
	}
}
