// Stand-in for the host (Minecraft 26.2): factory of an entity renderer, with its context.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.gui.Font;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.PlayerSkinRenderCache;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.Entity;

@FunctionalInterface
public interface EntityRendererProvider<T extends Entity> {
	EntityRenderer<T, ?> create(Context context);

	class Context {
		private final ResourceManager resourceManager;
		private final Font font;
		private final PlayerSkinRenderCache playerSkinRenderCache;
		/**
		 * Each context here makes its own empty ItemModelResolver, whereas the game's context is
		 * handed a shared resolver.
		 */
		private final ItemModelResolver itemModelResolver = new ItemModelResolver();

		public Context(ResourceManager resourceManager, Font font, PlayerSkinRenderCache playerSkinRenderCache) {
			this.resourceManager = resourceManager;
			this.font = font;
			this.playerSkinRenderCache = playerSkinRenderCache;
		}

		public ResourceManager getResourceManager() { return resourceManager; }
		public Font getFont() { return font; }
		public PlayerSkinRenderCache getPlayerSkinRenderCache() { return playerSkinRenderCache; }
		public ItemModelResolver getItemModelResolver() { return itemModelResolver; }
		public ModelPart bakeLayer(ModelLayerLocation layer) { return ModelLayers.bake(layer); }
	}
}
