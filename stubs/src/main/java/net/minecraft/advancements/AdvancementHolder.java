// Stand-in for the host (Minecraft 26.2): AdvancementHolder, an advancement with its id.
package net.minecraft.advancements;

import net.minecraft.resources.Identifier;

public record AdvancementHolder(Identifier id, Advancement value) {
	@Override public String toString() { return id.toString(); }
}
