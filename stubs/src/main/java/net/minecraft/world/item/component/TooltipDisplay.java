// Stand-in for the host (Minecraft 26.2): which components a tooltip hides.
package net.minecraft.world.item.component;

import java.util.Set;
import net.minecraft.core.component.DataComponentType;

public record TooltipDisplay(boolean hideTooltip, Set<DataComponentType<?>> hiddenComponents) {
	public static final TooltipDisplay DEFAULT = new TooltipDisplay(false, Set.of());

	public TooltipDisplay { hiddenComponents = Set.copyOf(hiddenComponents); }

	public boolean shows(DataComponentType<?> type) { return !this.hideTooltip && !this.hiddenComponents.contains(type); }
}
