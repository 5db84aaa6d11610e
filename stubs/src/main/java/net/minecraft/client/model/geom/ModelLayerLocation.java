// Stand-in for the host (Minecraft 26.2): id of a baked model layer.
package net.minecraft.client.model.geom;

import net.minecraft.resources.Identifier;

public record ModelLayerLocation(Identifier model, String layer) {
	@Override public String toString() { return model + "#" + layer; }
}
