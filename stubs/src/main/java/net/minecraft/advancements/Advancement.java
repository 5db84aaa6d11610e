// Stand-in for the host (Minecraft 26.2): Advancement, its parent and the names of its criteria.
package net.minecraft.advancements;

import java.util.List;
import java.util.Optional;
import net.minecraft.resources.Identifier;

public record Advancement(Optional<Identifier> parent, List<String> criteria) {
}
