// Stand-in for the host (Minecraft 26.2): Fabric API item use-on-block event; the first non-null result wins.
package net.fabricmc.fabric.api.event.player;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.context.UseOnContext;

public final class ItemEvents {
	private ItemEvents() {}
	public static final Event<UseOn> USE_ON = EventFactory.createArrayBacked(UseOn.class, ls -> context -> {
		for (UseOn l : ls) { InteractionResult r = l.useOn(context); if (r != null) return r; }
		return null;
	});
	@FunctionalInterface public interface UseOn { InteractionResult useOn(UseOnContext context); }
}
