// Stand-in for the host (Minecraft 26.2): the client singleton (player, level, screen, options).
package net.minecraft.client;

import java.util.Optional;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.sounds.MusicManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.player.Player;

public class Minecraft {
	private static Minecraft instance;
	public Player player;
	public ClientLevel level;
	public final Options options = new Options();
	public final Font font = new Font();
	public final Gui gui = new Gui(this);
	public boolean localServer;
	public Component lastDisconnectReason;
	public ClientPacketListener connection;
	public ResourceManager resourceManager = id -> Optional.<Resource>empty();
	private final SoundManager soundManager = new SoundManager();
	private final MusicManager musicManager = new MusicManager();
	public int windowWidth = 427, windowHeight = 240;

	public static Minecraft getInstance() {
		if (instance == null) instance = new Minecraft();
		return instance;
	}

	/**
	 * Runs the task at once on the calling thread, while Minecraft queues it for the client thread
	 * when called from another thread.
	 */
	public void execute(Runnable task) { task.run(); }
	public void setScreen(Screen screen) { gui.setScreen(screen); }
	public void setScreenAndShow(Screen screen) { gui.setScreen(screen); }
	public Screen screen() { return gui.screen(); }
	public boolean isLocalServer() { return localServer; }
	public SoundManager getSoundManager() { return soundManager; }
	public MusicManager getMusicManager() { return musicManager; }
	public ResourceManager getResourceManager() { return resourceManager; }
	public void disconnectFromWorld(Component reason) {
		lastDisconnectReason = reason;
		if (connection != null) ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(connection, this);
		gui.setScreen(null);
		level = null;
		player = null;
		connection = null;
	}
	public void tick() {
		ClientTickEvents.START_CLIENT_TICK.invoker().onStartTick(this);
		Screen screen = gui.screen();
		if (screen != null) screen.tick();
		ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
	}
}
