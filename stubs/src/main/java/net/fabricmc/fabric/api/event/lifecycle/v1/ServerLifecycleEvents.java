// Stand-in for the host (Minecraft 26.2): Fabric API server start and stop events.
package net.fabricmc.fabric.api.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.server.MinecraftServer;

public final class ServerLifecycleEvents {
	private ServerLifecycleEvents() {}
	public static final Event<ServerStarting> SERVER_STARTING = EventFactory.createArrayBacked(ServerStarting.class, ls -> server -> { for (ServerStarting l : ls) l.onServerStarting(server); });
	public static final Event<ServerStarted> SERVER_STARTED = EventFactory.createArrayBacked(ServerStarted.class, ls -> server -> { for (ServerStarted l : ls) l.onServerStarted(server); });
	public static final Event<ServerStopping> SERVER_STOPPING = EventFactory.createArrayBacked(ServerStopping.class, ls -> server -> { for (ServerStopping l : ls) l.onServerStopping(server); });
	public static final Event<ServerStopped> SERVER_STOPPED = EventFactory.createArrayBacked(ServerStopped.class, ls -> server -> { for (ServerStopped l : ls) l.onServerStopped(server); });
	@FunctionalInterface public interface ServerStarting { void onServerStarting(MinecraftServer server); }
	@FunctionalInterface public interface ServerStarted { void onServerStarted(MinecraftServer server); }
	@FunctionalInterface public interface ServerStopping { void onServerStopping(MinecraftServer server); }
	@FunctionalInterface public interface ServerStopped { void onServerStopped(MinecraftServer server); }
}
