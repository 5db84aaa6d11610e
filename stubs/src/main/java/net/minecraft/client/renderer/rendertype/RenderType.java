// Stand-in for the host (Minecraft 26.2): a render type (name and texture only).
package net.minecraft.client.renderer.rendertype;

import net.minecraft.resources.Identifier;

public class RenderType {
	private final String name;
	private final Identifier texture;

	public RenderType(String name, Identifier texture) {
		this.name = name;
		this.texture = texture;
	}

	@Override public String toString() { return name + (texture == null ? "" : "[" + texture + "]"); }
}
