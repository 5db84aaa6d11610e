/*
 * Supplies the lapis nexus armor set's rendering, which pairs a base model with a separate details
 * overlay. shouldRender checks that a stack is this set's piece for the given slot. modelFor
 * passes through to ThoriumArmorClientModels, so the base shape is shared with that set.
 * detailsFor returns one of three overlays baked when the class loads; only the head and chest
 * carry extra boxes.
 */
package com.jalsaza.client.render;

import com.jalsaza.registry.ModItems;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class LapisNexusArmorClientModels {
	/**
	 * Zero deformation keeps every detail box at its exact given size.
	 */
	private static final CubeDeformation FIT = new CubeDeformation(0.0F);
	private static final HumanoidModel<HumanoidRenderState> HELMET_DETAILS = createHelmetDetails();
	private static final HumanoidModel<HumanoidRenderState> CHESTPLATE_DETAILS = createChestplateDetails();
	private static final HumanoidModel<HumanoidRenderState> EMPTY_DETAILS = createEmptyDetails();

	private LapisNexusArmorClientModels() {
	}

	/**
	 * True only when the item is this set's piece for that exact slot; every non-armor slot gives
	 * false.
	 */
	public static boolean shouldRender(ItemStack stack, EquipmentSlot slot) {
		Item item = stack.getItem();
		return switch (slot) {
			case HEAD -> item == ModItems.LAPIS_NEXUS_HELMET;
			case CHEST -> item == ModItems.LAPIS_NEXUS_CHESTPLATE;
			case LEGS -> item == ModItems.LAPIS_NEXUS_LEGGINGS;
			case FEET -> item == ModItems.LAPIS_NEXUS_BOOTS;
			default -> false;
		};
	}

	/**
	 * Returns whatever ThoriumArmorClientModels gives for the slot, with nothing added here.
	 */
	public static <S extends HumanoidRenderState> HumanoidModel<S> modelFor(EquipmentSlot slot) {
		return ThoriumArmorClientModels.modelFor(slot);
	}

	@SuppressWarnings("unchecked")
	public static <S extends HumanoidRenderState> HumanoidModel<S> detailsFor(EquipmentSlot slot) {
		HumanoidModel<?> details = switch (slot) {
			case HEAD -> HELMET_DETAILS;
			case CHEST -> CHESTPLATE_DETAILS;
			case LEGS, FEET -> EMPTY_DETAILS;
			default -> EMPTY_DETAILS;
		};
		return (HumanoidModel<S>) details;
	}

	private static HumanoidModel<HumanoidRenderState> createHelmetDetails() {
		MeshDefinition mesh = ArmorModelFactory.emptyHumanoidMesh();

		// Uses the same side plates and front brim as the frost nexus helmet overlay.
		PartDefinition head = mesh.getRoot().addOrReplaceChild(
			"head",
			CubeListBuilder.create()
				.texOffs(0, 0).addBox(-5.15F, -6.6F, -2.7F, 0.73F, 5.6F, 5.4F, FIT)
				.texOffs(0, 0).addBox(4.42F, -6.6F, -2.7F, 0.73F, 5.6F, 5.4F, FIT)
				.texOffs(0, 0).addBox(-4.0F, -6.1F, -5.02F, 8.0F, 0.95F, 0.67F, FIT),
			PartPose.ZERO
		);
		// HumanoidModel looks up a hat part under head, so an empty one is added to let the mesh
		// bake.
		head.addOrReplaceChild("hat", CubeListBuilder.create(), PartPose.ZERO);

		return ArmorModelFactory.bake(mesh);
	}

	private static HumanoidModel<HumanoidRenderState> createChestplateDetails() {
		MeshDefinition mesh = ArmorModelFactory.emptyHumanoidMesh();
		PartDefinition root = mesh.getRoot();

		// The same shoulder plates and back strip as the frost chestplate overlay.
		root.addOrReplaceChild(
			"body",
			CubeListBuilder.create()
				.texOffs(0, 0).addBox(-4.2F, -1.1F, -2.9F, 3.75F, 2.7F, 5.8F, FIT)
				.texOffs(0, 0).addBox(0.45F, -1.1F, -2.9F, 3.75F, 2.7F, 5.8F, FIT)
				.texOffs(0, 0).addBox(-0.55F, 1.4F, 2.45F, 1.1F, 10.6F, 0.55F, FIT),
			PartPose.ZERO
		);

		// Only the thin outer arm plate is used here; there is no gauntlet box.
		root.addOrReplaceChild(
			"right_arm",
			CubeListBuilder.create()
				.texOffs(0, 0).addBox(-4.2F, -3.6F, -1.9F, 0.78F, 6.6F, 3.8F, FIT),
			PartPose.offset(-5.0F, 2.0F, 0.0F)
		);

		root.addOrReplaceChild(
			"left_arm",
			CubeListBuilder.create()
				.texOffs(0, 0).addBox(3.42F, -3.6F, -1.9F, 0.78F, 6.6F, 3.8F, FIT),
			PartPose.offset(5.0F, 2.0F, 0.0F)
		);

		return ArmorModelFactory.bake(mesh);
	}

	private static HumanoidModel<HumanoidRenderState> createEmptyDetails() {
		// Nothing is added to the mesh here, so detailsFor can return a baked model for legs and
		// feet rather than null.
		return ArmorModelFactory.bake(ArmorModelFactory.emptyHumanoidMesh());
	}
}
