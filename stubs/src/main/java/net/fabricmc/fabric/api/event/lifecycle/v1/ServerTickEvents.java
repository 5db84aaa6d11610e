// Stand-in for the host (Minecraft 26.2): Fabric API server and level tick events.
package net.fabricmc.fabric.api.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

public final class ServerTickEvents {
	private ServerTickEvents() {}
	public static final Event<StartTick> START_SERVER_TICK = EventFactory.createArrayBacked(StartTick.class, ls -> server -> { for (StartTick l : ls) l.onStartTick(server); });
	public static final Event<EndTick> END_SERVER_TICK = EventFactory.createArrayBacked(EndTick.class, ls -> server -> { for (EndTick l : ls) l.onEndTick(server); });
	public static final Event<StartLevelTick> START_LEVEL_TICK = EventFactory.createArrayBacked(StartLevelTick.class, ls -> level -> { for (StartLevelTick l : ls) l.onStartTick(level); });
	public static final Event<EndLevelTick> END_LEVEL_TICK = EventFactory.createArrayBacked(EndLevelTick.class, ls -> level -> { for (EndLevelTick l : ls) l.onEndTick(level); });
	@FunctionalInterface public interface StartTick { void onStartTick(MinecraftServer server); }
	@FunctionalInterface public interface EndTick { void onEndTick(MinecraftServer server); }
	@FunctionalInterface public interface StartLevelTick { void onStartTick(ServerLevel level); }
	@FunctionalInterface public interface EndLevelTick { void onEndTick(ServerLevel level); }
}
