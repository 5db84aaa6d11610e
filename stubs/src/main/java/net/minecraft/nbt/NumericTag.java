// Stand-in for the host (Minecraft 26.2): a numeric tag.
package net.minecraft.nbt;

import java.util.Optional;

public interface NumericTag extends Tag {
	Number box();
	@Override default Optional<Number> asNumber() { return Optional.of(box()); }
}
