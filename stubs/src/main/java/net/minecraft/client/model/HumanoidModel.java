// Stand-in for the host (Minecraft 26.2): the humanoid body model (head, hat, body, arms, legs).
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;

public class HumanoidModel<T extends HumanoidRenderState> extends EntityModel<T> {
	public static final String HAT = "hat", RIGHT_ARM = "right_arm", LEFT_ARM = "left_arm", RIGHT_LEG = "right_leg", LEFT_LEG = "left_leg";
	public final ModelPart head;
	public final ModelPart hat;
	public final ModelPart body;
	public final ModelPart rightArm;
	public final ModelPart leftArm;
	public final ModelPart rightLeg;
	public final ModelPart leftLeg;

	public HumanoidModel(ModelPart root) {
		super(root);
		this.head = root.getChild("head");
		// Missing parts fall back to empty ones here, while Minecraft's HumanoidModel uses
		// getChild and fails on a missing part.
		this.hat = head.hasChild(HAT) ? head.getChild(HAT) : root.getChildOrEmpty(HAT);
		this.body = root.getChildOrEmpty("body");
		this.rightArm = root.getChildOrEmpty(RIGHT_ARM);
		this.leftArm = root.getChildOrEmpty(LEFT_ARM);
		this.rightLeg = root.getChildOrEmpty(RIGHT_LEG);
		this.leftLeg = root.getChildOrEmpty(LEFT_LEG);
	}

	/**
	 * Parts get poses but no cubes here; the real mesh adds textured boxes for head, hat, body and
	 * limbs.
	 */
	public static MeshDefinition createMesh(CubeDeformation deformation, float yOffset) {
		MeshDefinition mesh = new MeshDefinition();
		PartDefinition root = mesh.getRoot();
		PartDefinition head = root.addOrReplaceChild("head", CubeListBuilder.create(), PartPose.offset(0.0F, yOffset, 0.0F));
		head.addOrReplaceChild(HAT, CubeListBuilder.create(), PartPose.ZERO);
		root.addOrReplaceChild("body", CubeListBuilder.create(), PartPose.offset(0.0F, yOffset, 0.0F));
		root.addOrReplaceChild(RIGHT_ARM, CubeListBuilder.create(), PartPose.offset(-5.0F, 2.0F + yOffset, 0.0F));
		root.addOrReplaceChild(LEFT_ARM, CubeListBuilder.create(), PartPose.offset(5.0F, 2.0F + yOffset, 0.0F));
		root.addOrReplaceChild(RIGHT_LEG, CubeListBuilder.create(), PartPose.offset(-1.9F, 12.0F + yOffset, 0.0F));
		root.addOrReplaceChild(LEFT_LEG, CubeListBuilder.create(), PartPose.offset(1.9F, 12.0F + yOffset, 0.0F));
		return mesh;
	}
}
