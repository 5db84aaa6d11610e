// Stand-in for the host (Minecraft 26.2): renders a thrown entity as its item (nothing drawn).
package net.minecraft.client.renderer.entity;

import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.world.entity.Entity;

public class ThrownItemRenderer<T extends Entity> extends EntityRenderer<T, EntityRenderState> {
	private final float scale;
	private final boolean fullBright;

	public ThrownItemRenderer(EntityRendererProvider.Context context, float scale, boolean fullBright) {
		super(context);
		this.scale = scale;
		this.fullBright = fullBright;
	}

	public ThrownItemRenderer(EntityRendererProvider.Context context) {
		this(context, 1.0F, false);
	}

	public float scale() { return scale; }

	/**
	 * Gives a plain EntityRenderState, where the game uses a state holding the thrown item.
	 */
	@Override
	public EntityRenderState createRenderState() { return new EntityRenderState(); }
}
