// Stand-in for the host (Minecraft 26.2): factories of render types.
package net.minecraft.client.renderer.rendertype;

import net.minecraft.resources.Identifier;

public final class RenderTypes {
	private static final RenderType LIGHTNING = new RenderType("lightning", null);

	private RenderTypes() {
	}

	/**
	 * Ignores affectsOutline and builds a new type on each call; the game caches one per texture
	 * and flag.
	 */
	public static RenderType entityTranslucent(Identifier texture, boolean affectsOutline) { return new RenderType("entity_translucent", texture); }
	public static RenderType entityTranslucentEmissive(Identifier texture) { return new RenderType("entity_translucent_emissive", texture); }
	public static RenderType lightning() { return LIGHTNING; }
}
