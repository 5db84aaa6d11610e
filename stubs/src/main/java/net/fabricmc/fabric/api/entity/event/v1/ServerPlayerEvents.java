// Stand-in for the host (Minecraft 26.2): Fabric API player join, leave and respawn events.
package net.fabricmc.fabric.api.entity.event.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.server.level.ServerPlayer;

public final class ServerPlayerEvents {
	private ServerPlayerEvents() {}
	public static final Event<Join> JOIN = EventFactory.createArrayBacked(Join.class, ls -> player -> { for (Join l : ls) l.onJoin(player); });
	public static final Event<Leave> LEAVE = EventFactory.createArrayBacked(Leave.class, ls -> player -> { for (Leave l : ls) l.onLeave(player); });
	public static final Event<CopyFrom> COPY_FROM = EventFactory.createArrayBacked(CopyFrom.class, ls -> (oldPlayer, newPlayer, alive) -> { for (CopyFrom l : ls) l.copyFromPlayer(oldPlayer, newPlayer, alive); });
	public static final Event<AfterRespawn> AFTER_RESPAWN = EventFactory.createArrayBacked(AfterRespawn.class, ls -> (oldPlayer, newPlayer, alive) -> { for (AfterRespawn l : ls) l.afterRespawn(oldPlayer, newPlayer, alive); });
	@FunctionalInterface public interface Join { void onJoin(ServerPlayer player); }
	@FunctionalInterface public interface Leave { void onLeave(ServerPlayer player); }
	@FunctionalInterface public interface CopyFrom { void copyFromPlayer(ServerPlayer oldPlayer, ServerPlayer newPlayer, boolean alive); }
	@FunctionalInterface public interface AfterRespawn { void afterRespawn(ServerPlayer oldPlayer, ServerPlayer newPlayer, boolean alive); }
}
