// Stand-in for the host (Minecraft 26.2): known model layers and their (plain) meshes.
package net.minecraft.client.model.geom;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.resources.Identifier;

public final class ModelLayers {
	private static final Map<ModelLayerLocation, Supplier<LayerDefinition>> LAYERS = new HashMap<>();
	public static final ModelLayerLocation PLAYER = register("player", () -> LayerDefinition.create(HumanoidModel.createMesh(CubeDeformation.NONE, 0.0F), 64, 64));
	/**
	 * The slim layer reuses the plain humanoid mesh here; the real slim player mesh has narrower
	 * arms.
	 */
	public static final ModelLayerLocation PLAYER_SLIM = register("player_slim", () -> LayerDefinition.create(HumanoidModel.createMesh(CubeDeformation.NONE, 0.0F), 64, 64));

	private ModelLayers() {
	}

	private static ModelLayerLocation register(String path, Supplier<LayerDefinition> definition) {
		ModelLayerLocation location = new ModelLayerLocation(Identifier.withDefaultNamespace(path), "main");
		LAYERS.put(location, definition);
		return location;
	}

	public static ModelPart bake(ModelLayerLocation location) {
		Supplier<LayerDefinition> definition = LAYERS.get(location);
		if (definition == null) throw new IllegalArgumentException("No model for layer " + location);
		return definition.get().bakeRoot();
	}
}
