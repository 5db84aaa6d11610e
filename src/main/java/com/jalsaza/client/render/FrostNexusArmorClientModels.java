/*
 * Holds the extra geometry for the frost nexus armor set: one overlay model per armor slot, built
 * from small boxes and baked once when the class loads. shouldRender tells the caller whether the
 * stack in a slot is the matching frost nexus piece, and overlayFor returns the overlay to draw
 * for that slot. Body parts reuse the humanoid part names and pivots, so each box follows the
 * animation of the limb it sits on.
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

public final class FrostNexusArmorClientModels {
	/**
	 * Zero deformation: boxes keep exactly the sizes given, without the inflation armor layers
	 * often use.
	 */
	private static final CubeDeformation FIT = new CubeDeformation(0.0F);
	private static final HumanoidModel<HumanoidRenderState> HELMET = createHelmetOverlay();
	private static final HumanoidModel<HumanoidRenderState> CHESTPLATE = createChestplateOverlay();
	private static final HumanoidModel<HumanoidRenderState> LEGGINGS = createLeggingsOverlay();
	private static final HumanoidModel<HumanoidRenderState> BOOTS = createBootsOverlay();

	private FrostNexusArmorClientModels() {
	}

	/**
	 * True only when the item matches this set's piece for that exact slot. A frost helmet checked
	 * against CHEST gives false, and so does any non-armor slot.
	 */
	public static boolean shouldRender(ItemStack stack, EquipmentSlot slot) {
		Item item = stack.getItem();
		return switch (slot) {
			case HEAD -> item == ModItems.FROST_NEXUS_HELMET;
			case CHEST -> item == ModItems.FROST_NEXUS_CHESTPLATE;
			case LEGS -> item == ModItems.FROST_NEXUS_LEGGINGS;
			case FEET -> item == ModItems.FROST_NEXUS_BOOTS;
			default -> false;
		};
	}

	@SuppressWarnings("unchecked")
	public static <S extends HumanoidRenderState> HumanoidModel<S> overlayFor(EquipmentSlot slot) {
		HumanoidModel<?> model = switch (slot) {
			case HEAD -> HELMET;
			case CHEST -> CHESTPLATE;
			case LEGS -> LEGGINGS;
			case FEET -> BOOTS;
			default -> CHESTPLATE;
		};
		return (HumanoidModel<S>) model;
	}

	private static HumanoidModel<HumanoidRenderState> createHelmetOverlay() {
		MeshDefinition mesh = ArmorModelFactory.emptyHumanoidMesh();
		PartDefinition root = mesh.getRoot();

		// Two thin side plates, 0.73 wide, sit just outside the 8-wide head (x -5.15..-4.42 and
		// 4.42..5.15). A brim runs across the front at z -5.02..-4.35, ahead of the face at z -4.
		PartDefinition head = root.addOrReplaceChild(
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

	private static HumanoidModel<HumanoidRenderState> createChestplateOverlay() {
		MeshDefinition mesh = ArmorModelFactory.emptyHumanoidMesh();
		PartDefinition root = mesh.getRoot();

		// Two shoulder plates, each 3.75 wide, cover x -4.2..-0.45 and 0.45..4.2, leaving a 0.9
		// gap at the center. A thin strip runs down the back at z 2.45..3.0, from y 1.4 to 12.
		root.addOrReplaceChild(
			"body",
			CubeListBuilder.create()
				.texOffs(0, 0).addBox(-4.2F, -1.1F, -2.9F, 3.75F, 2.7F, 5.8F, FIT)
				.texOffs(0, 0).addBox(0.45F, -1.1F, -2.9F, 3.75F, 2.7F, 5.8F, FIT)
				.texOffs(0, 0).addBox(-0.55F, 1.4F, 2.45F, 1.1F, 10.6F, 0.55F, FIT),
			PartPose.ZERO
		);

		// The offset matches the standard right-arm pivot, so these boxes are in arm-local
		// coordinates. There is a thin outer plate at x -4.2..-3.42 and a gauntlet from y 6.4 to
		// 10.8 that uses the texture region at u 32.
		root.addOrReplaceChild(
			"right_arm",
			CubeListBuilder.create()
				.texOffs(0, 0).addBox(-4.2F, -3.6F, -1.9F, 0.78F, 6.6F, 3.8F, FIT)
				.texOffs(32, 0).addBox(-3.88F, 6.4F, -2.9F, 5.7F, 4.4F, 5.8F, FIT),
			PartPose.offset(-5.0F, 2.0F, 0.0F)
		);

		// The left arm mirrors the right: its plate covers 3.42..4.2 and its gauntlet -1.82..3.88,
		// matching the right's -4.2..-3.42 and -3.88..1.82.
		root.addOrReplaceChild(
			"left_arm",
			CubeListBuilder.create()
				.texOffs(0, 0).addBox(3.42F, -3.6F, -1.9F, 0.78F, 6.6F, 3.8F, FIT)
				.texOffs(32, 0).addBox(-1.82F, 6.4F, -2.9F, 5.7F, 4.4F, 5.8F, FIT),
			PartPose.offset(5.0F, 2.0F, 0.0F)
		);

		return ArmorModelFactory.bake(mesh);
	}

	private static HumanoidModel<HumanoidRenderState> createLeggingsOverlay() {
		MeshDefinition mesh = ArmorModelFactory.emptyHumanoidMesh();
		PartDefinition root = mesh.getRoot();

		// Leg pivots sit at x ±1.9 and y 12. Each leg gets a front knee plate at y 2.85..7.0 and a
		// side plate on its outer side: x -2.92..-2.05 on the right, 2.05..2.92 on the left.
		root.addOrReplaceChild(
			"right_leg",
			CubeListBuilder.create()
				.texOffs(0, 0).addBox(-2.58F, 2.85F, -2.92F, 4.7F, 4.15F, 0.64F, FIT)
				.texOffs(0, 0).addBox(-2.92F, -1.35F, -2.62F, 0.87F, 4.35F, 5.24F, FIT),
			PartPose.offset(-1.9F, 12.0F, 0.0F)
		);

		root.addOrReplaceChild(
			"left_leg",
			CubeListBuilder.create()
				.texOffs(0, 0).addBox(-2.12F, 2.85F, -2.92F, 4.7F, 4.15F, 0.64F, FIT)
				.texOffs(0, 0).addBox(2.05F, -1.35F, -2.62F, 0.87F, 4.35F, 5.24F, FIT),
			PartPose.offset(1.9F, 12.0F, 0.0F)
		);

		return ArmorModelFactory.bake(mesh);
	}

	private static HumanoidModel<HumanoidRenderState> createBootsOverlay() {
		MeshDefinition mesh = ArmorModelFactory.emptyHumanoidMesh();
		PartDefinition root = mesh.getRoot();

		// Each boot has a toe cap at the front (z -3.5..-2.42, y 9.35..12.55) and a thin band just
		// above it, which takes its texture from v 16.
		root.addOrReplaceChild(
			"right_leg",
			CubeListBuilder.create()
				.texOffs(0, 0).addBox(-2.75F, 9.35F, -3.5F, 5.3F, 3.2F, 1.08F, FIT)
				.texOffs(0, 16).addBox(-2.8F, 8.25F, -2.72F, 5.4F, 0.75F, 0.32F, FIT),
			PartPose.offset(-1.9F, 12.0F, 0.0F)
		);

		// The same two boxes as the right boot, shifted 0.2 along x.
		root.addOrReplaceChild(
			"left_leg",
			CubeListBuilder.create()
				.texOffs(0, 0).addBox(-2.55F, 9.35F, -3.5F, 5.3F, 3.2F, 1.08F, FIT)
				.texOffs(0, 16).addBox(-2.6F, 8.25F, -2.72F, 5.4F, 0.75F, 0.32F, FIT),
			PartPose.offset(1.9F, 12.0F, 0.0F)
		);

		return ArmorModelFactory.bake(mesh);
	}
}
