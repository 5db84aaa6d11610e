/*
 * Wires up the team features at mod start. Networking, commands and claim events are registered
 * once. Each manager loads when the server starts and is cleared when it stops. Storage ticks at
 * the end of every server tick. The startup Discord sync is registered after the loads.
 */
package com.jalsaza.team;

import com.jalsaza.claim.TeamClaimManager;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;

public final class TeamSystem {
	private TeamSystem() {
	}

	public static void initialize() {
		TeamNetworking.initialize();
		TeamCommands.initialize();
		TeamClaimManager.initializeEvents();
		ServerLifecycleEvents.SERVER_STARTED.register(TeamManager::load);
		ServerLifecycleEvents.SERVER_STARTED.register(TeamClaimManager::load);
		ServerLifecycleEvents.SERVER_STARTED.register(TeamStorageManager::load);
		ServerLifecycleEvents.SERVER_STARTED.register(DiscordTeamSync::load);
		ServerLifecycleEvents.SERVER_STARTED.register(server -> TeamManager.get(server).syncDiscordTeamsOnStartup());
		ServerLifecycleEvents.SERVER_STOPPED.register(TeamManager::clear);
		ServerLifecycleEvents.SERVER_STOPPED.register(TeamClaimManager::clear);
		ServerLifecycleEvents.SERVER_STOPPED.register(TeamStorageManager::clear);
		ServerLifecycleEvents.SERVER_STOPPED.register(DiscordTeamSync::clear);
		// get loads storage from disk if no instance is cached for this server, so ticking never
		// runs without a manager.
		ServerTickEvents.END_SERVER_TICK.register(server -> TeamStorageManager.get(server).tick());
	}
}
