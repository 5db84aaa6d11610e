// Stand-in for the host (Minecraft 26.2): Fabric API entity load and unload in a server level.
package net.fabricmc.fabric.api.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

public final class ServerEntityEvents {
	private ServerEntityEvents() {}
	public static final Event<Load> ENTITY_LOAD = EventFactory.createArrayBacked(Load.class, ls -> (entity, level) -> { for (Load l : ls) l.onLoad(entity, level); });
	public static final Event<Unload> ENTITY_UNLOAD = EventFactory.createArrayBacked(Unload.class, ls -> (entity, level) -> { for (Unload l : ls) l.onUnload(entity, level); });
	@FunctionalInterface public interface Load { void onLoad(Entity entity, ServerLevel level); }
	@FunctionalInterface public interface Unload { void onUnload(Entity entity, ServerLevel level); }
}
