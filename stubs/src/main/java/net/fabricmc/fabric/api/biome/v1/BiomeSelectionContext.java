// Stand-in for the host (Minecraft 26.2): Fabric API the biome a modification is being checked against.
package net.fabricmc.fabric.api.biome.v1;

import net.minecraft.resources.Identifier;

public interface BiomeSelectionContext {
	boolean canGenerateIn(Identifier dimension);
}
