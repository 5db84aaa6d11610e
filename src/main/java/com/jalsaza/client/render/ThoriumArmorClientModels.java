/*
 * Builds four baked armour models once, while the class initialises, and keeps them in static
 * fields. Every call to modelFor returns one of these same shared instances. shouldRender matches
 * each of the four Thorium items only in its own slot. The models start from ArmorModelFactory's
 * empty skeleton, and each one replaces just the parts it draws.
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

/**
 * Base armour models of the Thorium armour family (Thorium, and the body the Frost Nexus and Lapis
 * Nexus pieces draw their details over): one model per slot holding only that slot's parts, with
 * the usual armour geometry on a 64 x 32 texture, inflated by 1 (leggings by 0.5, so they sit
 * under the chestplate).
 */
public final class ThoriumArmorClientModels {
	/**
	 * These deformations must stay above the model fields, because static fields initialise
	 * top-down and the create methods would otherwise read them as null.
	 */
	private static final CubeDeformation OUTER = new CubeDeformation(1.0F);
	private static final CubeDeformation INNER = new CubeDeformation(0.5F);
	/**
	 * At 1.5 the hat layer sits half a unit outside the 1.0 helmet, so the two layers do not
	 * overlap.
	 */
	private static final CubeDeformation HAT = new CubeDeformation(1.5F);
	private static final HumanoidModel<HumanoidRenderState> HELMET = createHelmet();
	private static final HumanoidModel<HumanoidRenderState> CHESTPLATE = createChestplate();
	private static final HumanoidModel<HumanoidRenderState> LEGGINGS = createLeggings();
	private static final HumanoidModel<HumanoidRenderState> BOOTS = createBoots();

	private ThoriumArmorClientModels() {
	}

	/**
	 * Any other slot, or a Thorium piece in the wrong slot (a helmet asked about CHEST), gives
	 * false.
	 */
	public static boolean shouldRender(ItemStack stack, EquipmentSlot slot) {
		Item item = stack.getItem();
		return switch (slot) {
			case HEAD -> item == ModItems.THORIUM_HELMET;
			case CHEST -> item == ModItems.THORIUM_CHESTPLATE;
			case LEGS -> item == ModItems.THORIUM_LEGGINGS;
			case FEET -> item == ModItems.THORIUM_BOOTS;
			default -> false;
		};
	}

	/**
	 * The cast is unchecked because one shared model serves every render-state subtype; generics
	 * are erased, so nothing checks it at runtime.
	 */
	@SuppressWarnings("unchecked")
	public static <S extends HumanoidRenderState> HumanoidModel<S> modelFor(EquipmentSlot slot) {
		HumanoidModel<?> model = switch (slot) {
			case HEAD -> HELMET;
			case LEGS -> LEGGINGS;
			case FEET -> BOOTS;
			// CHEST and every other slot get the chestplate model here, even though shouldRender
			// answers false for the slots besides CHEST.
			default -> CHESTPLATE;
		};
		return (HumanoidModel<S>) model;
	}

	private static HumanoidModel<HumanoidRenderState> createHelmet() {
		MeshDefinition mesh = ArmorModelFactory.emptyHumanoidMesh();
		// Replacing the factory's empty "head" by the same name keeps the part names that
		// HumanoidModel looks up; the hat is then added under this new head.
		PartDefinition head = mesh.getRoot().addOrReplaceChild(
			"head",
			CubeListBuilder.create().texOffs(0, 0).addBox(-4.0F, -8.0F, -4.0F, 8.0F, 8.0F, 8.0F, OUTER),
			PartPose.ZERO
		);
		// An 8 x 8 x 8 box spans 32 x 16 texels from its offset, so the hat uses x 32 to 63, y 0
		// to 15, the top right of the 64 x 32 texture.
		head.addOrReplaceChild(
			"hat",
			CubeListBuilder.create().texOffs(32, 0).addBox(-4.0F, -8.0F, -4.0F, 8.0F, 8.0F, 8.0F, HAT),
			PartPose.ZERO
		);
		return ArmorModelFactory.bake(mesh);
	}

	private static HumanoidModel<HumanoidRenderState> createChestplate() {
		MeshDefinition mesh = ArmorModelFactory.emptyHumanoidMesh();
		PartDefinition root = mesh.getRoot();
		root.addOrReplaceChild(
			"body",
			CubeListBuilder.create().texOffs(16, 16).addBox(-4.0F, 0.0F, -2.0F, 8.0F, 12.0F, 4.0F, OUTER),
			PartPose.ZERO
		);
		root.addOrReplaceChild(
			"right_arm",
			CubeListBuilder.create().texOffs(40, 16).addBox(-3.0F, -2.0F, -2.0F, 4.0F, 12.0F, 4.0F, OUTER),
			PartPose.offset(-5.0F, 2.0F, 0.0F)
		);
		// mirror() reuses the right arm's texels flipped. The box starts at -1 instead of -3, so
		// it reaches outward from the pivot: the right arm spans -8 to -4 and the left 4 to 8.
		root.addOrReplaceChild(
			"left_arm",
			CubeListBuilder.create().texOffs(40, 16).mirror().addBox(-1.0F, -2.0F, -2.0F, 4.0F, 12.0F, 4.0F, OUTER),
			PartPose.offset(5.0F, 2.0F, 0.0F)
		);
		return ArmorModelFactory.bake(mesh);
	}

	private static HumanoidModel<HumanoidRenderState> createLeggings() {
		MeshDefinition mesh = ArmorModelFactory.emptyHumanoidMesh();
		PartDefinition root = mesh.getRoot();
		// The body at 0.5 stays inside the chestplate's 1.0 body, so leggings and chestplate can
		// be worn together.
		root.addOrReplaceChild(
			"body",
			CubeListBuilder.create().texOffs(16, 16).addBox(-4.0F, 0.0F, -2.0F, 8.0F, 12.0F, 4.0F, INNER),
			PartPose.ZERO
		);
		addLegs(root, INNER);
		return ArmorModelFactory.bake(mesh);
	}

	private static HumanoidModel<HumanoidRenderState> createBoots() {
		MeshDefinition mesh = ArmorModelFactory.emptyHumanoidMesh();
		// The boots use the same leg cubes as the leggings but at 1.0, so they are drawn outside
		// the leggings' 0.5 legs.
		addLegs(mesh.getRoot(), OUTER);
		return ArmorModelFactory.bake(mesh);
	}

	/**
	 * The pivots repeat those in emptyHumanoidMesh, so replacing the legs keeps their hinge points
	 * where the skeleton had them.
	 */
	private static void addLegs(PartDefinition root, CubeDeformation deformation) {
		root.addOrReplaceChild(
			"right_leg",
			CubeListBuilder.create().texOffs(0, 16).addBox(-2.0F, 0.0F, -2.0F, 4.0F, 12.0F, 4.0F, deformation),
			PartPose.offset(-1.9F, 12.0F, 0.0F)
		);
		root.addOrReplaceChild(
			"left_leg",
			CubeListBuilder.create().texOffs(0, 16).mirror().addBox(-2.0F, 0.0F, -2.0F, 4.0F, 12.0F, 4.0F, deformation),
			PartPose.offset(1.9F, 12.0F, 0.0F)
		);
	}
}
