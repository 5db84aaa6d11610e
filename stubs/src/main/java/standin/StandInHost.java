// Stand-in for the host: the launcher's server and in-process client; runs actions and reports all each player is sent.
package standin;

import com.mojang.authlib.GameProfile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import net.fabricmc.api.EnvType;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.AttackBlockCallback;
import net.fabricmc.fabric.api.event.player.AttackEntityCallback;
import net.fabricmc.fabric.api.event.player.ItemEvents;
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.fabricmc.fabric.api.item.v1.DefaultItemComponentEvents;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.game.ClientboundClearTitlesPacket;
import net.minecraft.network.protocol.game.ClientboundContainerSetSlotPacket;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.players.NameAndId;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

public final class StandInHost {
	public static final List<ResourceKey<Level>> LEVELS = List.of(Level.OVERWORLD, Level.NETHER, Level.END,
			ResourceKey.create(Registries.DIMENSION, Identifier.parse("thoriumsmp:thorium")));
	private static boolean modsLoaded;
	private static ModLoader modLoader;

	private final Consumer<String> out;
	private final List<String> lines = new CopyOnWriteArrayList<>();
	private final Map<String, List<String>> byPlayer = new LinkedHashMap<>();
	private final Deque<Runnable> network = new ArrayDeque<>();
	private final Map<ServerPlayer, Map<UUID, String>> bossBars = new IdentityHashMap<>();
	private final Map<ServerPlayer, Component> menuTitles = new IdentityHashMap<>();
	private final Map<ServerLevel, Set<Entity>> knownEntities = new IdentityHashMap<>();
	private final Map<Entity, Set<ServerPlayer>> seen = new IdentityHashMap<>();
	private final Set<ServerPlayer> leaving = Collections.newSetFromMap(new IdentityHashMap<>());
	/** Motion the server set on a player (ClientboundSetEntityMotionPacket); its client moves the player by it on its next tick. */
	private final Map<ServerPlayer, Vec3> clientMotion = new IdentityHashMap<>();
	private MinecraftServer server;
	private ServerPlayer clientPlayer;
	private Screen lastScreen;
	private String lastScreenWidgets;
	private boolean stopped;
	/** The stand-in Discord the launcher started (-Dstandin.discord=PORT), for the `discord ...` action; null when none. */
	public standin.discord.StandInDiscord discord;

	public StandInHost() { this(System.out::println); }
	public StandInHost(Consumer<String> out) { this.out = out == null ? line -> {} : out; }

	// ---------------------------------------------------------------- start and stop

	/** Loads the mods once per JVM (registries, entrypoints, mixin check), then starts a server on the world folder. */
	public MinecraftServer start(Path world) throws Exception {
		Path worldDir = world.toAbsolutePath().normalize();
		Path serverDir = worldDir.getParent() == null ? worldDir : worldDir.getParent();
		Files.createDirectories(worldDir);
		FabricLoader fabric = FabricLoader.getInstance();
		fabric.setGameDir(serverDir);
		fabric.setConfigDir(serverDir.resolve("config"));
		fabric.setEnvironmentType(EnvType.SERVER);
		loadMods();

		// Created as subclasses that implement the mod's accessor interfaces for them (Mixin would weave those in).
		java.util.function.Function<MinecraftServer, net.minecraft.server.players.PlayerList> playerLists =
				s -> Accessors.create(net.minecraft.server.players.PlayerList.class, new Class<?>[] {MinecraftServer.class}, s);
		server = Accessors.create(MinecraftServer.class, new Class<?>[] {Path.class, Path.class, java.util.function.Function.class}, serverDir, worldDir, playerLists);
		server.setDedicatedServer(true);
		server.setRecipeManager(RecipeManager.load(StandInHost.class.getClassLoader(), this::host));
		for (ResourceKey<Level> key : LEVELS) server.addLevel(new StandInLevel(server, key));
		server.loadLevelData();
		server.startTickHooks.add(s -> ServerTickEvents.START_SERVER_TICK.invoker().onStartTick(s));
		server.endTickHooks.add(s -> endOfTick());
		server.stoppingHooks.add(s -> ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(s));
		server.stoppedHooks.add(s -> ServerLifecycleEvents.SERVER_STOPPED.invoker().onServerStopped(s));
		server.disconnectHooks.add(this::onDisconnect);
		ServerPlayNetworking.sendHook = this::sendToClient;
		ServerPlayNetworking.canSendHook = (player, id) -> player == clientPlayer && clientReceives(id);

		ServerLifecycleEvents.SERVER_STARTING.invoker().onServerStarting(server);
		server.setCommands(new Commands(Commands.CommandSelection.DEDICATED, new CommandBuildContext(server.registryAccess())));
		ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(server);
		host("server started: " + worldDir + " levels " + server.levelKeys().stream().map(k -> k.identifier().toString()).toList()
				+ ", " + server.getCommands().getDispatcher().getRoot().getChildren().size() + " commands");
		flush();
		return server;
	}

	public static synchronized ModLoader loadMods() throws Exception {
		if (modsLoaded) return modLoader;
		modsLoaded = true;
		Consumer<String> log = line -> System.out.println("[host] " + line);
		BuiltInRegistries.bootStrap();
		modLoader = new ModLoader(StandInHost.class.getClassLoader(), log);
		modLoader.discover();
		int main = modLoader.runEntrypoints("main");
		// Client entrypoints run here although start sets the environment to SERVER, and server
		// entrypoints never run; Fabric Loader on a dedicated server runs main and server
		// entrypoints and skips client ones.
		int client = modLoader.runEntrypoints("client");
		DefaultItemComponentEvents.apply();
		log.accept("entrypoints: " + main + " main, " + client + " client; registries: "
				+ BuiltInRegistries.ITEM.keySet().size() + " items, " + BuiltInRegistries.BLOCK.keySet().size() + " blocks");
		modLoader.checkMixins();
		return modLoader;
	}

	public void stop() {
		if (server == null || stopped) return;
		stopped = true;
		flush();
		server.saveEverything(false, true, true);
		server.stopServer();
		flush();
		host("server stopped");
	}

	public MinecraftServer server() { return server; }

	// ---------------------------------------------------------------- output

	/** Every line printed for this player, without the "[NAME] " prefix. */
	public synchronized List<String> sentTo(String name) { return List.copyOf(byPlayer.getOrDefault(name.toLowerCase(), List.of())); }
	public synchronized void clearOutput() { lines.clear(); byPlayer.clear(); }

	private synchronized void emit(String who, String text) {
		String line = "[" + who + "] " + text;
		lines.add(line);
		byPlayer.computeIfAbsent(who.toLowerCase(), k -> new ArrayList<>()).add(text);
		out.accept(line);
	}
	private void host(String text) { emit("host", text); }
	private void emit(ServerPlayer player, String text) { emit(name(player), text); }
	private static String name(ServerPlayer player) { return player.getGameProfile().name(); }

	// ---------------------------------------------------------------- players

	public ServerPlayer player(String name) {
		ServerPlayer player = server.getPlayerList().getPlayerByName(name);
		if (player == null) throw new IllegalArgumentException("no player named " + name + " is online");
		return player;
	}

	public ServerPlayer join(String name, boolean op) { return join(name, op, NameAndId.offlineId(name)); }

	/** Joins with a given UUID (an online-mode id) instead of the offline id from the name. */
	public ServerPlayer join(String name, boolean op, UUID id) {
		if (server.getPlayerList().getPlayerByName(name) != null) throw new IllegalArgumentException(name + " is already online");
		GameProfile profile = new GameProfile(id, name);
		ServerLevel level = server.overworld();
		ServerPlayer player = Accessors.create(ServerPlayer.class, new Class<?>[] {MinecraftServer.class, ServerLevel.class, GameProfile.class}, server, level, profile);
		if (op) server.getPlayerList().op(player.nameAndId(), 4);
		BlockPos spawn = level.getSharedSpawnPos();
		player.snapTo(spawn.getX() + 0.5, spawn.getY(), spawn.getZ() + 0.5, 0.0F, 0.0F);
		ServerGamePacketListenerImpl connection = new ServerGamePacketListenerImpl(server, player);
		connection.setPacketListener(packet -> onPacket(player, packet));
		boolean modded = clientPlayer == null;
		if (modded) clientPlayer = player;
		server.getPlayerList().placeNewPlayer(player);
		level.addNewPlayer(player);
		emit(player, "joined" + (op ? " (op)" : "") + (modded ? " with the mod's client" : " (plain client)"));
		ServerPlayConnectionEvents.INIT.invoker().onPlayInit(connection, server);
		ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(connection, ServerPlayNetworking.getSender(player), server);
		ServerPlayerEvents.JOIN.invoker().onJoin(player);
		if (modded) connectClient(player);
		flush();
		return player;
	}

	private void connectClient(ServerPlayer player) {
		Minecraft mc = Minecraft.getInstance();
		mc.player = player;
		mc.level = new ClientLevel(player.level().dimension(), server.registryAccess());
		mc.connection = new ClientPacketListener(mc);
		ClientPlayNetworking.SERVER_ACCEPTS.clear();
		ClientPlayNetworking.SERVER_ACCEPTS.addAll(ServerPlayNetworking.getGlobalReceivers().keySet());
		if (ClientPlayNetworking.SERVER_ACCEPTS.isEmpty()) ClientPlayNetworking.SERVER_ACCEPTS.add(Identifier.parse("standin:none"));
		ClientPlayNetworking.sender = payload -> sendToServer(player, payload);
		PacketSender sender = ClientPlayNetworking::send;
		ClientPlayConnectionEvents.INIT.invoker().onPlayInit(mc.connection, mc);
		ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(mc.connection, sender, mc);
		lastScreen = mc.screen();
		lastScreenWidgets = lastScreen == null ? null : describeScreen(lastScreen, false);
	}

	public void leave(String name) {
		ServerPlayer player = player(name);
		leaving.add(player);
		player.connection.disconnect(Component.translatable("multiplayer.disconnect.quitting"));
		flush();
	}

	private void onDisconnect(ServerGamePacketListenerImpl connection) {
		ServerPlayer player = connection.getPlayer();
		drainSent(player);
		Component reason = connection.getDisconnectReason();
		boolean left = leaving.remove(player);
		emit(player, left ? "left" : stopped ? "disconnected: " + text(reason) : "kicked: " + text(reason));
		ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(connection, server);
		ServerPlayerEvents.LEAVE.invoker().onLeave(player);
		player.markDisconnected();
		player.level().removePlayerImmediately(player, Entity.RemovalReason.UNLOADED_WITH_PLAYER);
		bossBars.remove(player);
		menuTitles.remove(player);
		clientMotion.remove(player);
		if (player == clientPlayer) {
			Minecraft mc = Minecraft.getInstance();
			mc.disconnectFromWorld(reason);
			ClientPlayNetworking.sender = null;
			ClientPlayNetworking.SERVER_ACCEPTS.clear();
			clientPlayer = null;
			lastScreen = null;
			synchronized (network) { network.clear(); }
		}
	}

	// ---------------------------------------------------------------- ticking

	public void tick(int count) {
		for (int i = 0; i < count && !stopped; i++) {
			// haveTime always answers true, where a real server answers by whether the tick's 50
			// ms are still unspent, so work budgeted by that check never stops early here.
			server.tickServer(() -> true);
			flush();
		}
	}

	/** Runs server ticks paced at 20 per second of real time, as a real server does, for that many seconds. */
	public void runFor(double seconds) throws InterruptedException {
		long start = System.nanoTime();
		long ticks = Math.round(seconds * 20);
		for (long i = 1; i <= ticks && !stopped; i++) {
			tick(1);
			long due = start + i * 50_000_000L;
			long now = System.nanoTime();
			if (due > now) Thread.sleep((due - now) / 1_000_000L, (int) ((due - now) % 1_000_000L));
		}
	}

	private void endOfTick() {
		for (ServerPlayer player : List.copyOf(server.getPlayerList().getPlayers())) {
			try { player.tick(); } catch (RuntimeException e) { error("ticking " + name(player), e); }
			Vec3 motion = clientMotion.remove(player);
			// The motion is applied as one move of its full length; a real client sets it as the
			// player's velocity, which then carries over the following ticks with drag and
			// gravity.
			if (motion != null && !player.isRemoved()) player.move(net.minecraft.world.entity.MoverType.SELF, motion);
		}
		if (clientPlayer != null) Minecraft.getInstance().tick();
		ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(server);
		trackViewers();
	}

	/** A server level that fires Fabric's level tick events around its tick. */
	public static final class StandInLevel extends ServerLevel {
		public StandInLevel(MinecraftServer server, ResourceKey<Level> dimension) { super(server, dimension); }
		@Override public void tick(BooleanSupplier haveTime) {
			ServerTickEvents.START_LEVEL_TICK.invoker().onStartTick(this);
			super.tick(haveTime);
			ServerTickEvents.END_LEVEL_TICK.invoker().onEndTick(this);
		}
	}

	// ---------------------------------------------------------------- networking

	private boolean clientReceives(Identifier id) {
		for (CustomPacketPayload.Type<?> type : ClientPlayNetworking.getGlobalReceivers()) if (type.id().equals(id)) return true;
		return false;
	}

	private void sendToClient(ServerPlayer player, CustomPacketPayload payload) {
		drainSent(player);
		Identifier id = payload.type().id();
		if (player != clientPlayer || player.hasDisconnected()) {
			emit(player, "payload: " + id + " " + shortString(payload) + " (plain client: not handled)");
			return;
		}
		emit(player, "payload: " + id + " " + shortString(payload));
		RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(server.registryAccess());
		PayloadTypeRegistry.clientboundPlay().encode(buf, payload);
		synchronized (network) {
			network.add(() -> {
				if (player != clientPlayer) return;
				CustomPacketPayload decoded = PayloadTypeRegistry.clientboundPlay().decode(id, buf);
				if (buf.readableBytes() > 0) host("warning: " + buf.readableBytes() + " bytes left after decoding " + id);
				if (!ClientPlayNetworking.receive(decoded, Minecraft.getInstance())) emit(player, "payload " + id + " has no client receiver");
			});
		}
	}

	private void sendToServer(ServerPlayer player, CustomPacketPayload payload) {
		Identifier id = payload.type().id();
		emit(player, "client sends: " + id + " " + shortString(payload));
		RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(server.registryAccess());
		PayloadTypeRegistry.serverboundPlay().encode(buf, payload);
		synchronized (network) {
			network.add(() -> {
				if (player.hasDisconnected()) return;
				CustomPacketPayload decoded = PayloadTypeRegistry.serverboundPlay().decode(id, buf);
				if (buf.readableBytes() > 0) host("warning: " + buf.readableBytes() + " bytes left after decoding " + id);
				if (!ServerPlayNetworking.receive(player, server, decoded)) host("payload " + id + " from " + name(player) + " has no server receiver");
			});
		}
	}

	private void onPacket(ServerPlayer player, Packet<?> packet) {
		drainSent(player);
		if (packet instanceof ClientboundSetTitleTextPacket p) emit(player, "title: " + text(p.text()));
		else if (packet instanceof ClientboundSetSubtitleTextPacket p) emit(player, "subtitle: " + text(p.text()));
		else if (packet instanceof ClientboundSetTitlesAnimationPacket || packet instanceof ClientboundContainerSetSlotPacket) return;
		else if (packet instanceof ClientboundClearTitlesPacket) emit(player, "title cleared");
		else if (packet instanceof net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket p && p.id() == player.getId()) clientMotion.put(player, p.movement());
		else if (packet instanceof ClientboundSoundPacket p) emit(player, "sound: " + soundId(p.sound() == null ? null : p.sound().value()));
		else emit(player, "packet: " + packet.getClass().getSimpleName());
	}

	// ---------------------------------------------------------------- after each action or tick

	/** Delivers queued payloads and prints what every player was sent since the last flush. */
	public void flush() {
		for (int round = 0; round < 10_000; round++) {
			Runnable next;
			synchronized (network) { next = network.poll(); }
			if (next == null) break;
			try { next.run(); } catch (RuntimeException e) { error("delivering a payload", e); }
			drainAll();
		}
		drainAll();
		try { trackEntities(); } catch (RuntimeException e) { error("entity load events", e); }
		if (server != null) for (ServerPlayer player : server.getPlayerList().getPlayers()) trackBossBars(player);
		trackScreen();
	}

	private void drainAll() {
		if (server == null) return;
		for (ServerPlayer player : List.copyOf(server.getPlayerList().getPlayers())) drainSent(player);
	}

	private void drainSent(ServerPlayer player) {
		for (ServerPlayer.Sent sent : player.drainSent()) {
			switch (sent.kind()) {
				case "chat" -> emit(player, (isFailure(sent.text()) ? "failure: " : "chat: ") + text(sent.text()));
				case "actionbar" -> emit(player, "actionbar: " + text(sent.text()));
				case "sound" -> emit(player, "sound: " + soundId(sent.detail()));
				case "menu" -> openedMenu(player, sent.text(), (AbstractContainerMenu) sent.detail());
				case "close_menu" -> closedMenu(player, (AbstractContainerMenu) sent.detail());
				default -> emit(player, sent.kind() + ": " + text(sent.text()) + (sent.detail() == null ? "" : " " + shortString(sent.detail())));
			}
		}
	}

	private static boolean isFailure(Component message) {
		return message instanceof MutableComponent m && !m.isTranslatable() && "".equals(m.getLiteral()) && m.getSiblings().size() == 1
				&& m.getStyle().getColor() != null && m.getStyle().getColor() == 0xFF5555;
	}

	private void openedMenu(ServerPlayer player, Component title, AbstractContainerMenu menu) {
		menuTitles.put(player, title);
		emit(player, "menu: " + describeMenu(title, menu));
		if (player != clientPlayer) return;
		try {
			Screen screen = MenuScreens.create(menu.getType(), menu, player.getInventory(), title);
			if (screen != null) Minecraft.getInstance().setScreen(screen);
		} catch (RuntimeException e) { error("opening the screen of " + text(title), e); }
	}

	private void closedMenu(ServerPlayer player, AbstractContainerMenu menu) {
		Component title = menuTitles.remove(player);
		emit(player, "menu closed" + (title == null ? "" : ": " + text(title)));
		if (player == clientPlayer && Minecraft.getInstance().screen() instanceof AbstractContainerScreen<?> screen && screen.getMenu() == menu)
			Minecraft.getInstance().setScreen(null);
	}

	private void trackBossBars(ServerPlayer player) {
		Map<UUID, String> before = bossBars.computeIfAbsent(player, p -> new LinkedHashMap<>());
		Map<UUID, String> now = new LinkedHashMap<>();
		for (ServerBossEvent bar : ServerBossEvent.shownTo(player))
			now.put(bar.getId(), text(bar.getName()) + " " + Math.round(bar.getProgress() * 100) + "% " + bar.getColor().getName());
		for (Map.Entry<UUID, String> entry : now.entrySet())
			if (!entry.getValue().equals(before.get(entry.getKey()))) emit(player, "bossbar: " + entry.getValue());
		for (Map.Entry<UUID, String> entry : before.entrySet())
			if (!now.containsKey(entry.getKey())) emit(player, "bossbar removed: " + entry.getValue());
		before.clear();
		before.putAll(now);
	}

	private void trackScreen() {
		if (clientPlayer == null) return;
		Screen screen = Minecraft.getInstance().screen();
		String widgets = screen == null ? null : describeScreen(screen, false);
		if (screen == lastScreen && java.util.Objects.equals(widgets, lastScreenWidgets)) return;
		lastScreen = screen;
		lastScreenWidgets = widgets;
		emit(clientPlayer, screen == null ? "screen closed" : "screen: " + describeScreen(screen));
	}

	private void trackEntities() {
		if (server == null) return;
		for (ServerLevel level : server.getAllLevels()) {
			Set<Entity> known = knownEntities.computeIfAbsent(level, l -> Collections.newSetFromMap(new IdentityHashMap<>()));
			Set<Entity> now = Collections.newSetFromMap(new IdentityHashMap<>());
			for (Entity entity : level.getAllEntities()) now.add(entity);
			// ENTITY_LOAD and ENTITY_UNLOAD fire here, after an action or tick, by comparing each
			// level's entities with those of the last flush; Fabric fires them when an entity is
			// added to or removed from its level, so an entity added and gone between two flushes
			// gets neither event.
			for (Entity entity : now) if (!known.contains(entity)) ServerEntityEvents.ENTITY_LOAD.invoker().onLoad(entity, level);
			for (Entity entity : known) if (!now.contains(entity)) ServerEntityEvents.ENTITY_UNLOAD.invoker().onUnload(entity, level);
			known.clear();
			known.addAll(now);
		}
	}

	/** The host's entity tracker (run each server tick, as ChunkMap does): an entity is seen by the players of its level within 128 blocks. */
	private void trackViewers() {
		Map<Entity, Set<ServerPlayer>> seenNow = new IdentityHashMap<>();
		for (ServerLevel level : server.getAllLevels()) for (Entity entity : level.getAllEntities()) {
			if (entity instanceof ServerPlayer) continue;
			Set<ServerPlayer> viewers = Collections.newSetFromMap(new IdentityHashMap<>());
			// One fixed 128-block range applies to every entity, and players are never tracked as
			// viewed entities; Minecraft's ChunkMap uses each entity type's own tracking range,
			// limited by the view distance, and tracks players too.
			for (ServerPlayer player : server.getPlayerList().getPlayers()) if (player.level() == level && player.distanceToSqr(entity) <= 128 * 128) viewers.add(player);
			seenNow.put(entity, viewers);
		}
		for (Map.Entry<Entity, Set<ServerPlayer>> entry : seenNow.entrySet())
			for (ServerPlayer player : entry.getValue()) if (!seen.getOrDefault(entry.getKey(), Set.of()).contains(player)) entry.getKey().startSeenByPlayer(player);
		for (Map.Entry<Entity, Set<ServerPlayer>> entry : seen.entrySet())
			for (ServerPlayer player : entry.getValue()) if (!seenNow.getOrDefault(entry.getKey(), Set.of()).contains(player) && !entry.getKey().isRemoved()) entry.getKey().stopSeenByPlayer(player);
		seen.clear();
		seen.putAll(seenNow);
	}

	// ---------------------------------------------------------------- actions

	/** Runs one action line; an exception is printed, never thrown. Returns false once the server is stopped. */
	public boolean act(String line) {
		line = line.strip();
		if (line.isEmpty() || line.startsWith("#")) return !stopped;
		try {
			run(line);
		} catch (Throwable t) {
			error(line, t);
		}
		try { if (!stopped) flush(); } catch (Throwable t) { error("flush", t); }
		return !stopped;
	}

	private void run(String line) throws Exception {
		String[] words = line.split("\\s+");
		switch (words[0]) {
			case "join" -> join(words[1], words.length > 2 && words[2].equalsIgnoreCase("op"), words[words.length - 1].startsWith("uuid=")
					? UUID.fromString(words[words.length - 1].substring(5)) : NameAndId.offlineId(words[1]));
			case "leave" -> leave(words[1]);
			case "tick" -> tick(words.length > 1 ? Integer.parseInt(words[1]) : 1);
			case "wait" -> runFor(Double.parseDouble(words[1]));
			case "stop" -> stop();
			case "spawn" -> spawn(words);
			case "block" -> { ServerLevel level = words.length > 4 ? levelNamed(words[4]) : server.overworld(); BlockPos pos = pos(words, 1); BlockEntity be = level.getBlockEntity(pos);
				host("block " + pos.getX() + " " + pos.getY() + " " + pos.getZ() + " in " + level.dimension().identifier() + ": " + level.getBlockState(pos).toString().replaceFirst("^[^\\[]*", blockId(level.getBlockState(pos))) + (be == null ? "" : " with " + be.getClass().getSimpleName())); }
			case "discord" -> {
				if (discord == null) throw new IllegalStateException("no stand-in Discord: start the launcher with -Dstandin.discord=PORT");
				discord.act(line.substring(7), server::runAllTasks).forEach(text -> emit("discord", text));
			}
			default -> playerAction(player(words[0]), line.substring(words[0].length()).strip());
		}
	}

	private void playerAction(ServerPlayer player, String rest) {
		if (rest.startsWith("/")) { command(player, rest); return; }
		String[] words = rest.split("\\s+");
		String args = rest.length() > words[0].length() ? rest.substring(words[0].length()).strip() : "";
		switch (words[0]) {
			case "chat" -> player.connection.handleChat(args);
			case "hold" -> hold(player, words, InteractionHand.MAIN_HAND);
			case "offhand" -> hold(player, words, InteractionHand.OFF_HAND);
			case "give" -> { Identifier id = Identifier.parse(words[1].contains(":") ? words[1] : "minecraft:" + words[1]); if (!BuiltInRegistries.ITEM.containsKey(id)) throw new IllegalArgumentException("unknown item " + id);
				player.getInventory().add(new ItemStack(BuiltInRegistries.ITEM.getValue(id), words.length > 2 ? Integer.parseInt(words[2]) : 1)); }
			case "release" -> { boolean using = player.isUsingItem(); player.releaseUsingItem(); emit(player, using ? "released the item in use" : "release: no item in use"); }
			case "use" -> { if (words.length >= 4) useOn(player, pos(words, 1), face(words, 4)); else useItem(player); }
			case "place" -> place(player, pos(words, 1), face(words, 4));
			case "break" -> breakBlock(player, pos(words, 1));
			case "attack" -> attack(player, words[1]);
			case "interact" -> interact(player, words[1]);
			case "tp" -> teleport(player, words);
			case "gamemode" -> { player.setGameMode(net.minecraft.world.level.GameType.byName(words[1], null)); emit(player, "gamemode " + player.gameMode.getGameModeForPlayer().getName()); }
			case "key" -> { if (player != clientPlayer) throw new IllegalStateException(name(player) + " is a plain client: no key bindings"); net.minecraft.client.KeyMapping.click(com.mojang.blaze3d.platform.InputConstants.getKey(words[1])); tick(1); }
			case "kill" -> { Entity target = findEntity(player, words[1]); target.kill((ServerLevel) target.level()); emit(player, "killed " + describeEntity(target)); }
			case "screen" -> printScreen(player);
			case "click" -> click(player, args);
			case "type" -> type(player, words[1], args.substring(words[1].length()).strip());
			case "slot" -> slot(player, Integer.parseInt(words[1]), words.length > 2 && words[2].equalsIgnoreCase("shift"));
			case "close" -> close(player);
			case "menu" -> printMenu(player);
			case "pause" -> pause(player);
			case "text" -> printText(player);
			case "inventory" -> printInventory(player);
			case "health" -> emit(player, "health: " + player.getHealth() + "/" + player.getMaxHealth() + ", motion " + player.getDeltaMovement());
			default -> throw new IllegalArgumentException("unknown action: " + words[0]);
		}
	}

	public void command(ServerPlayer player, String command) {
		server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), command);
	}

	private void hold(ServerPlayer player, String[] words, InteractionHand hand) {
		Identifier id = Identifier.parse(words[1].contains(":") ? words[1] : "minecraft:" + words[1]);
		if (!BuiltInRegistries.ITEM.containsKey(id)) throw new IllegalArgumentException("unknown item " + id);
		Item item = BuiltInRegistries.ITEM.getValue(id);
		int count = words.length > 2 ? Integer.parseInt(words[2]) : 1;
		player.setItemInHand(hand, new ItemStack(item, count));
	}

	private static BlockPos pos(String[] words, int from) {
		if (words.length < from + 3) throw new IllegalArgumentException("expected X Y Z");
		return new BlockPos(Integer.parseInt(words[from]), Integer.parseInt(words[from + 1]), Integer.parseInt(words[from + 2]));
	}

	/** The clicked face given after X Y Z (up, down, north, south, west, east); up when none is given. */
	private static Direction face(String[] words, int at) {
		if (words.length <= at) return Direction.UP;
		Direction face = Direction.byName(words[at].toLowerCase());
		if (face == null) throw new IllegalArgumentException("unknown face " + words[at]);
		return face;
	}

	private BlockHitResult hitOn(BlockPos pos, Direction face) {
		return new BlockHitResult(Vec3.atCenterOf(pos).add(face.getStepX() * 0.5, face.getStepY() * 0.5, face.getStepZ() * 0.5), face, pos, false);
	}

	/** Right click in the air: UseItemCallback, then Item.use. */
	public InteractionResult useItem(ServerPlayer player) {
		InteractionHand hand = InteractionHand.MAIN_HAND;
		ServerLevel level = player.level();
		ItemStack stack = player.getItemInHand(hand);
		InteractionResult result = UseItemCallback.EVENT.invoker().interact(player, level, hand);
		if (result == InteractionResult.PASS && !stack.isEmpty() && !player.getCooldowns().isOnCooldown(stack)) result = stack.getItem().use(level, player, hand);
		emit(player, "use: " + resultName(result));
		return result;
	}

	/** Right click on a block: UseBlockCallback, the block's useItemOn / useWithoutItem, ItemEvents.USE_ON and Item.useOn, else Item.use. */
	public InteractionResult useOn(ServerPlayer player, BlockPos pos, Direction face) {
		InteractionHand hand = InteractionHand.MAIN_HAND;
		ServerLevel level = player.level();
		ItemStack stack = player.getItemInHand(hand);
		BlockHitResult hit = hitOn(pos, face);
		InteractionResult result = UseBlockCallback.EVENT.invoker().interact(player, level, hand, hit);
		if (result == InteractionResult.PASS) {
			BlockState state = level.getBlockState(pos);
			// The block is skipped only when the main-hand stack is non-empty;
			// ServerPlayerGameMode.useItemOn skips it while the secondary use is active if either
			// hand holds an item.
			boolean skipBlock = player.isSecondaryUseActive() && !stack.isEmpty();
			if (!skipBlock) {
				result = state.useItemOn(stack, level, player, hand, hit);
				if (result instanceof InteractionResult.TryEmptyHandInteraction) result = state.useWithoutItem(level, player, hit);
			}
			if (!result.consumesAction() && !stack.isEmpty()) result = itemUseOn(player, hand, stack, hit);
		}
		if (result == InteractionResult.PASS) {
			emit(player, "use on " + pos.getX() + " " + pos.getY() + " " + pos.getZ() + ": PASS, using the item");
			return useItem(player);
		}
		emit(player, "use on " + pos.getX() + " " + pos.getY() + " " + pos.getZ() + ": " + resultName(result));
		return result;
	}

	private InteractionResult itemUseOn(ServerPlayer player, InteractionHand hand, ItemStack stack, BlockHitResult hit) {
		UseOnContext context = new UseOnContext(player, hand, hit);
		InteractionResult result = ItemEvents.USE_ON.invoker().useOn(context);
		// The stack's count is not restored afterwards in creative mode, unlike
		// ServerPlayerGameMode.useItemOn, which keeps a creative player's stack size unchanged.
		return result != null ? result : stack.getItem().useOn(context);
	}

	/** Places the held block item at the position (or against it, when the position is taken). */
	public InteractionResult place(ServerPlayer player, BlockPos pos, Direction face) {
		InteractionHand hand = InteractionHand.MAIN_HAND;
		ItemStack stack = player.getItemInHand(hand);
		BlockHitResult hit = hitOn(pos, face);
		InteractionResult result = UseBlockCallback.EVENT.invoker().interact(player, player.level(), hand, hit);
		// The clicked block's own useItemOn and useWithoutItem are not tried, so a block that
		// would react to the click does not; ServerPlayerGameMode.useItemOn tries the block first.
		if (result == InteractionResult.PASS) result = stack.isEmpty() ? InteractionResult.PASS : itemUseOn(player, hand, stack, hit);
		BlockState now = player.level().getBlockState(pos);
		emit(player, "place " + pos.getX() + " " + pos.getY() + " " + pos.getZ() + ": " + resultName(result) + ", block now " + blockId(now));
		return result;
	}

	/** Hits the block's top face (AttackBlockCallback; a result other than PASS stops there), then breaks it as ServerPlayerGameMode.destroyBlock does, with Fabric's BEFORE / AFTER / CANCELED events. */
	public boolean breakBlock(ServerPlayer player, BlockPos pos) {
		ServerLevel level = player.level();
		BlockState state = level.getBlockState(pos);
		BlockEntity blockEntity = level.getBlockEntity(pos);
		String where = pos.getX() + " " + pos.getY() + " " + pos.getZ();
		if (state.isAir()) { emit(player, "break " + where + ": nothing there"); return false; }
		InteractionResult hit = AttackBlockCallback.EVENT.invoker().interact(player, level, InteractionHand.MAIN_HAND, pos, Direction.UP);
		if (hit != InteractionResult.PASS) { emit(player, "break " + where + ": hit " + resultName(hit) + ", still " + blockId(level.getBlockState(pos))); return false; }
		if (!PlayerBlockBreakEvents.BEFORE.invoker().beforeBlockBreak(level, player, pos, state, blockEntity)) {
			PlayerBlockBreakEvents.CANCELED.invoker().onBlockBreakCanceled(level, player, pos, state, blockEntity);
			emit(player, "break " + where + ": cancelled, still " + blockId(level.getBlockState(pos)));
			return false;
		}
		BlockState destroyed = state.getBlock().playerWillDestroy(level, pos, state, player);
		boolean removed = level.removeBlock(pos, false);
		if (removed) destroyed.getBlock().destroy(level, pos, destroyed);
		// Drops run whenever the player is not creative, whatever the held tool, and the tool
		// takes no wear; ServerPlayerGameMode.destroyBlock calls mineBlock on the tool and calls
		// playerDestroy only when the tool is correct for the block's drops.
		if (removed && !player.isCreative()) destroyed.getBlock().playerDestroy(level, player, pos, destroyed, blockEntity, player.getMainHandItem().copy());
		PlayerBlockBreakEvents.AFTER.invoker().afterBlockBreak(level, player, pos, destroyed, blockEntity);
		emit(player, "break " + where + ": " + (removed ? "broke " + blockId(state) : "not removed"));
		return removed;
	}

	public InteractionResult attack(ServerPlayer player, String target) {
		Entity entity = findEntity(player, target);
		InteractionResult result = AttackEntityCallback.EVENT.invoker().interact(player, player.level(), InteractionHand.MAIN_HAND, entity, new EntityHitResult(entity));
		if (result == InteractionResult.PASS) player.attack(entity);
		emit(player, "attack " + describeEntity(entity) + ": " + (result == InteractionResult.PASS ? "hit" : resultName(result)));
		return result;
	}

	/** Right click on an entity: UseEntityCallback, then the entity's interact. */
	public InteractionResult interact(ServerPlayer player, String target) {
		Entity entity = findEntity(player, target);
		InteractionResult result = UseEntityCallback.EVENT.invoker().interact(player, player.level(), InteractionHand.MAIN_HAND, entity, new EntityHitResult(entity));
		// Only the entity's interact is tried; Player.interactOn, when the entity passes, also
		// tries the held item's interactLivingEntity.
		if (result == InteractionResult.PASS) result = entity.interact(player, InteractionHand.MAIN_HAND, entity.position());
		emit(player, "interact " + describeEntity(entity) + ": " + resultName(result));
		return result;
	}

	private Entity findEntity(ServerPlayer player, String target) {
		ServerPlayer other = server.getPlayerList().getPlayerByName(target);
		if (other != null) return other;
		if (target.matches("\\d+")) {
			for (ServerLevel level : server.getAllLevels()) { Entity e = level.getEntity(Integer.parseInt(target)); if (e != null) return e; }
			throw new IllegalArgumentException("no entity with id " + target);
		}
		Identifier type = Identifier.parse(target.contains(":") ? target : "minecraft:" + target);
		Entity best = null;
		for (Entity e : player.level().getAllEntities()) {
			if (e == player || !type.equals(BuiltInRegistries.ENTITY_TYPE.getKey(e.getType()))) continue;
			if (best == null || e.distanceToSqr(player) < best.distanceToSqr(player)) best = e;
		}
		if (best == null) throw new IllegalArgumentException("no " + type + " in " + player.level().dimension().identifier());
		return best;
	}

	private void spawn(String[] words) {
		Identifier id = Identifier.parse(words[1].contains(":") ? words[1] : "minecraft:" + words[1]);
		if (!BuiltInRegistries.ENTITY_TYPE.containsKey(id)) throw new IllegalArgumentException("unknown entity type " + id);
		EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.getValue(id);
		ServerLevel level = words.length > 5 ? levelNamed(words[5]) : server.overworld();
		Entity entity = type.create(level, EntitySpawnReason.COMMAND);
		if (entity == null) throw new IllegalStateException(id + " cannot be created");
		BlockPos pos = words.length >= 5 ? pos(words, 2) : level.getSharedSpawnPos();
		entity.snapTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, 0.0F, 0.0F);
		// The entity is added without finalizeSpawn, so a mob's spawn-time setup does not run,
		// unlike the summon command, which calls it for a mob summoned without NBT.
		level.addFreshEntity(entity);
		host("spawned " + describeEntity(entity));
	}

	private void teleport(ServerPlayer player, String[] words) {
		ServerLevel level = words.length > 4 ? levelNamed(words[4]) : player.level();
		player.teleportTo(level, Double.parseDouble(words[1]), Double.parseDouble(words[2]), Double.parseDouble(words[3]), Set.of(), player.getYRot(), player.getXRot(), true);
		emit(player, "at " + player.level().dimension().identifier() + " " + player.blockPosition().getX() + " " + player.blockPosition().getY() + " " + player.blockPosition().getZ());
	}

	private ServerLevel levelNamed(String name) {
		Identifier id = Identifier.parse(name.contains(":") ? name : "minecraft:" + name);
		ServerLevel level = server.getLevel(ResourceKey.create(Registries.DIMENSION, id));
		if (level == null) throw new IllegalArgumentException("no level " + id);
		return level;
	}

	// ---------------------------------------------------------------- screens and menus

	/** Escape on the mod's client: the game menu (PauseScreen) opens. */
	public void pause(ServerPlayer player) {
		if (player != clientPlayer) throw new IllegalStateException(name(player) + " is a plain client: no mod screen");
		Minecraft.getInstance().setScreen(new net.minecraft.client.gui.screens.PauseScreen(true));
	}

	private Screen clientScreen(ServerPlayer player) {
		if (player != clientPlayer) throw new IllegalStateException(name(player) + " is a plain client: no mod screen");
		Screen screen = Minecraft.getInstance().screen();
		if (screen == null) throw new IllegalStateException("no screen is open");
		return screen;
	}

	public void printScreen(ServerPlayer player) {
		if (player == clientPlayer && Minecraft.getInstance().screen() == null) { emit(player, "screen: none"); return; }
		Screen screen = clientScreen(player);
		lastScreen = screen;
		lastScreenWidgets = describeScreen(screen, false);
		emit(player, "screen: " + describeScreen(screen));
	}

	/** The text the open mod screen draws (its labels, values and messages), in drawing order. */
	public void printText(ServerPlayer player) {
		Screen screen = clientScreen(player);
		GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(screen.width, screen.height);
		screen.extractRenderStateWithTooltipAndSubtitles(graphics, 0, 0, 0.0F);
		emit(player, "text: " + String.join(" | ", graphics.drawnText()).replace("\n", "\\n"));
	}

	public void printInventory(ServerPlayer player) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
			ItemStack item = player.getInventory().getItem(i);
			if (!item.isEmpty()) b.append(b.isEmpty() ? "" : " ").append(i).append('=').append(stack(item));
		}
		emit(player, "inventory: " + (b.isEmpty() ? "(empty)" : b));
	}

	public void printMenu(ServerPlayer player) {
		AbstractContainerMenu menu = player.containerMenu;
		if (menu == null || menu == player.inventoryMenu) { emit(player, "menu: none"); return; }
		StringBuilder data = new StringBuilder();
		for (var values : menu.dataSlots()) for (int i = 0; i < values.getCount(); i++) data.append(data.isEmpty() ? " data: " : ",").append(values.get(i));
		emit(player, "menu: " + describeMenu(menuTitles.get(player), menu) + data);
	}

	public void click(ServerPlayer player, String which) {
		Screen screen = clientScreen(player);
		AbstractWidget widget = findWidget(screen, which);
		if (!widget.isActive()) { emit(player, "click: " + label(widget) + " is inactive"); return; }
		screen.setFocused(widget);
		if (widget instanceof Button button) button.onPress();
		else widget.onClick(widget.getX() + widget.getWidth() / 2.0, widget.getY() + widget.getHeight() / 2.0);
	}

	public void type(ServerPlayer player, String which, String text) {
		Screen screen = clientScreen(player);
		AbstractWidget widget = findWidget(screen, which);
		if (!(widget instanceof EditBox box)) throw new IllegalArgumentException("widget " + which + " is not an EditBox: " + label(widget));
		screen.setFocused(box);
		box.setValue(text);
		if (!box.getValue().equals(text)) emit(player, "typed: field now \"" + box.getValue() + "\"");
	}

	private static AbstractWidget findWidget(Screen screen, String which) {
		List<AbstractWidget> widgets = screen.widgets();
		if (which.matches("\\d+")) {
			int index = Integer.parseInt(which);
			if (index < 0 || index >= widgets.size()) throw new IllegalArgumentException("no widget " + index + " (" + widgets.size() + " widgets)");
			return widgets.get(index);
		}
		for (AbstractWidget w : widgets) if (w.visible && text(w.getMessage()).equalsIgnoreCase(which)) return w;
		for (AbstractWidget w : widgets) if (w.visible && text(w.getMessage()).toLowerCase().contains(which.toLowerCase())) return w;
		throw new IllegalArgumentException("no widget labelled \"" + which + "\"");
	}

	public void slot(ServerPlayer player, int slot, boolean shift) {
		AbstractContainerMenu menu = player.containerMenu;
		if (menu == null || menu == player.inventoryMenu && !menuTitles.containsKey(player)) throw new IllegalStateException("no container menu is open");
		menu.clicked(slot, 0, shift ? ContainerInput.QUICK_MOVE : ContainerInput.PICKUP, player);
		menu.broadcastChanges();
		drainSent(player);
		if (player.containerMenu == menu) emit(player, "menu: " + describeMenu(menuTitles.get(player), menu));
	}

	public void close(ServerPlayer player) {
		if (player.containerMenu != null && player.containerMenu != player.inventoryMenu) {
			player.closeContainer();
			drainSent(player);
		}
		if (player == clientPlayer) {
			Screen screen = Minecraft.getInstance().screen();
			if (screen != null) screen.onClose();
			if (Minecraft.getInstance().screen() == screen && screen != null) Minecraft.getInstance().setScreen(null);
		}
	}

	// ---------------------------------------------------------------- describing

	public static String describeScreen(Screen screen) { return describeScreen(screen, true); }
	public static String describeScreen(Screen screen, boolean withSlots) {
		StringBuilder b = new StringBuilder(text(screen.getTitle()));
		if (b.isEmpty()) b.append(screen.getClass().getSimpleName());
		List<AbstractWidget> widgets = screen.widgets();
		for (int i = 0; i < widgets.size(); i++) b.append(" | ").append(i).append(':').append(label(widgets.get(i)));
		if (withSlots && screen instanceof AbstractContainerScreen<?> container) b.append(" | slots: ").append(slots(container.getMenu()));
		return b.toString();
	}

	private static String label(AbstractWidget w) {
		StringBuilder b = new StringBuilder();
		if (w instanceof EditBox box) {
			b.append("EditBox \"").append(box.getValue()).append('"');
			if (!text(w.getMessage()).isEmpty()) b.append(" label=\"").append(text(w.getMessage())).append('"');
			if (box.getValue().isEmpty() && box.getHint() != null) b.append(" hint=\"").append(text(box.getHint())).append('"');
			if (!box.isEditable()) b.append(" (read-only)");
		} else {
			String kind = w instanceof Button ? "Button" : w.getClass().getSimpleName().isEmpty() ? "Widget" : w.getClass().getSimpleName();
			b.append(kind).append(" \"").append(text(w.getMessage())).append('"');
		}
		if (!w.visible) b.append(" (hidden)");
		else if (!w.active) b.append(" (inactive)");
		if (w.isFocused() && w instanceof EditBox) b.append(" (focused)");
		return b.toString();
	}

	public static String describeMenu(Component title, AbstractContainerMenu menu) {
		return (title == null ? menu.getClass().getSimpleName() : text(title)) + " slots: " + slots(menu)
				+ (menu.getCarried().isEmpty() ? "" : " carried: " + stack(menu.getCarried()));
	}

	private static String slots(AbstractContainerMenu menu) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < menu.slots.size(); i++) {
			Slot slot = menu.slots.get(i);
			ItemStack item = slot.getItem();
			if (item.isEmpty()) continue;
			if (!b.isEmpty()) b.append(' ');
			b.append(i).append('=').append(stack(item));
		}
		return b.isEmpty() ? "(empty, " + menu.slots.size() + " slots)" : b.toString();
	}

	public static String stack(ItemStack stack) {
		Identifier id = BuiltInRegistries.ITEM.getKey(stack.getItem());
		return (id == null ? String.valueOf(stack.getItem()) : id.toString()) + " x" + stack.getCount();
	}

	private static String blockId(BlockState state) {
		Identifier id = BuiltInRegistries.BLOCK.getKey(state.getBlock());
		return id == null ? String.valueOf(state.getBlock()) : id.toString();
	}

	private static String describeEntity(Entity entity) {
		if (entity instanceof ServerPlayer p) return name(p);
		Identifier type = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
		return (type == null ? entity.getClass().getSimpleName() : type.toString()) + " #" + entity.getId();
	}

	private static String soundId(Object sound) {
		return sound instanceof SoundEvent event ? event.location().toString() : String.valueOf(sound);
	}

	private static String resultName(InteractionResult result) {
		if (result == null) return "null";
		if (result instanceof InteractionResult.Success) return "SUCCESS";
		if (result instanceof InteractionResult.Fail) return "FAIL";
		if (result instanceof InteractionResult.Pass) return "PASS";
		return "TRY_WITH_EMPTY_HAND";
	}

	public static String text(Component component) { return component == null ? "" : component.getString().replace("\n", "\\n"); }

	private static String shortString(Object value) {
		String s;
		try { s = String.valueOf(value); } catch (RuntimeException e) { s = value.getClass().getSimpleName() + "(toString failed: " + e + ")"; }
		s = s.replace("\n", "\\n");
		return s.length() > 240 ? s.substring(0, 237) + "..." : s;
	}

	private void error(String what, Throwable t) {
		emit("host", "error in '" + what + "': " + t);
		StackTraceElement[] trace = t.getStackTrace();
		for (int i = 0; i < Math.min(6, trace.length); i++) emit("host", "    at " + trace[i]);
		Throwable cause = t.getCause();
		if (cause != null && cause != t) {
			emit("host", "  caused by: " + cause);
			StackTraceElement[] inner = cause.getStackTrace();
			for (int i = 0; i < Math.min(4, inner.length); i++) emit("host", "    at " + inner[i]);
		}
	}
}
