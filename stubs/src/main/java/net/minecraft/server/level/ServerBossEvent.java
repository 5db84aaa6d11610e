// Stand-in for the host (Minecraft 26.2): ServerBossEvent, a boss bar with the set of players who see it.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import net.minecraft.network.chat.Component;
import net.minecraft.world.BossEvent;

public class ServerBossEvent extends BossEvent {
	private static final Set<ServerBossEvent> LIVE = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));
	private final Set<ServerPlayer> players = new LinkedHashSet<>();
	private boolean visible = true;

	public ServerBossEvent(UUID id, Component name, BossBarColor color, BossBarOverlay overlay) { super(id, name, color, overlay); LIVE.add(this); }
	public ServerBossEvent(Component name, BossBarColor color, BossBarOverlay overlay) { this(UUID.randomUUID(), name, color, overlay); }
	/**
	 * Only records the player, while the game's class sends boss bar packets on adding, removing
	 * and visibility changes; this stub never sends them.
	 */
	public void addPlayer(ServerPlayer player) { players.add(player); }
	public void removePlayer(ServerPlayer player) { players.remove(player); }
	public void removeAllPlayers() { players.clear(); }
	public Collection<ServerPlayer> getPlayers() { return Collections.unmodifiableSet(players); }
	public void setVisible(boolean visible) { this.visible = visible; }
	public static List<ServerBossEvent> shownTo(ServerPlayer player) {
		List<ServerBossEvent> shown = new ArrayList<>();
		synchronized (LIVE) { for (ServerBossEvent event : LIVE) if (event.visible && event.players.contains(player)) shown.add(event); }
		return shown;
	}
}
