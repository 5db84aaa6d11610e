// Stand-in for the host (Minecraft 26.2): Fabric API common biome predicates.
package net.fabricmc.fabric.api.biome.v1;

import java.util.function.Predicate;
import net.minecraft.resources.Identifier;

public final class BiomeSelectors {
	private BiomeSelectors() {}
	public static Predicate<BiomeSelectionContext> foundInOverworld() { return context -> context.canGenerateIn(Identifier.withDefaultNamespace("overworld")); }
}
