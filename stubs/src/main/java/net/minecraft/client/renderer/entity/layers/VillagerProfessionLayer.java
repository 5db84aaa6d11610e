// Stand-in for the host (Minecraft 26.2): villager profession/biome overlay layer.
package net.minecraft.client.renderer.entity.layers;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.server.packs.resources.ResourceManager;

/**
 * Villager overlay layer that keeps its resources, path and models but draws nothing, unlike the
 * game's layer.
 */
public class VillagerProfessionLayer<S extends LivingEntityRenderState, M extends EntityModel<S>> extends RenderLayer<S, M> {
	private final ResourceManager resourceManager;
	private final String path;
	private final M model;
	private final M noHatModel;

	public VillagerProfessionLayer(RenderLayerParent<S, M> renderer, ResourceManager resourceManager, String path, M model, M noHatModel) {
		super(renderer);
		this.resourceManager = resourceManager;
		this.path = path;
		this.model = model;
		this.noHatModel = noHatModel;
	}

}
