// Stand-in for the host (Minecraft 26.2): looks up pack resources by id.
package net.minecraft.server.packs.resources;

import java.util.Optional;
import net.minecraft.resources.Identifier;

@FunctionalInterface
public interface ResourceManager {
	Optional<Resource> getResource(Identifier id);
}
