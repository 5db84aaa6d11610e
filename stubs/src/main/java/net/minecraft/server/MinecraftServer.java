// Stand-in for the host (Minecraft 26.2): MinecraftServer, levels, players, tick count, world folder and task queue.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Function;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.Commands;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.players.PlayerList;
import net.minecraft.server.players.ProfileResolver;
import net.minecraft.server.players.UserNameToIdResolver;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MinecraftServer implements CommandSource {
	private static final Logger LOGGER = LoggerFactory.getLogger("MinecraftServer");
	private final Path serverDirectory;
	private final Path worldFolder;
	private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
	private final PlayerList playerList;
	private final Services services;
	private final ServerScoreboard scoreboard = new ServerScoreboard(this);
	private final ServerAdvancementManager advancements = new ServerAdvancementManager();
	private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
	private final List<String> consoleMessages = new CopyOnWriteArrayList<>();
	public final List<Consumer<MinecraftServer>> startTickHooks = new CopyOnWriteArrayList<>();
	public final List<Consumer<MinecraftServer>> endTickHooks = new CopyOnWriteArrayList<>();
	public final List<Consumer<MinecraftServer>> stoppingHooks = new CopyOnWriteArrayList<>();
	public final List<Consumer<MinecraftServer>> stoppedHooks = new CopyOnWriteArrayList<>();
	public final List<Consumer<ServerGamePacketListenerImpl>> disconnectHooks = new CopyOnWriteArrayList<>();
	private Commands commands;
	private RecipeManager recipeManager;
	private RegistryAccess registryAccess;
	private Thread serverThread = Thread.currentThread();
	private int tickCount;
	protected int emptyTicks;
	private long averageTickTimeNanos;
	private boolean dedicated = true;
	private volatile boolean running = true;
	private volatile boolean stopped;

	public MinecraftServer(Path worldFolder) { this(worldFolder.toAbsolutePath().getParent() == null ? Path.of(".") : worldFolder.toAbsolutePath().getParent(), worldFolder); }
	public MinecraftServer(Path serverDirectory, Path worldFolder) { this(serverDirectory, worldFolder, PlayerList::new); }
	public MinecraftServer(Path serverDirectory, Path worldFolder, Function<MinecraftServer, PlayerList> playerListFactory) {
		this.serverDirectory = serverDirectory;
		this.worldFolder = worldFolder;
		UserNameToIdResolver cache = new UserNameToIdResolver(serverDirectory.resolve("usercache.json"));
		this.services = new Services(cache, new ProfileResolver(cache));
		this.playerList = playerListFactory.apply(this);
	}

	public void addLevel(ServerLevel level) { levels.put(level.dimension(), level); }
	/**
	 * Falls back to the first added level when none is keyed as the overworld, while the game's
	 * method only looks up the overworld key.
	 */
	public ServerLevel overworld() { ServerLevel level = levels.get(Level.OVERWORLD); return level != null || levels.isEmpty() ? level : levels.values().iterator().next(); }
	public ServerLevel getLevel(ResourceKey<Level> key) { return levels.get(key); }
	public Iterable<ServerLevel> getAllLevels() { return Collections.unmodifiableCollection(levels.values()); }
	public java.util.Set<ResourceKey<Level>> levelKeys() { return Collections.unmodifiableSet(levels.keySet()); }
	public PlayerList getPlayerList() { return playerList; }
	public int getTickCount() { return tickCount; }
	public Path getWorldPath(LevelResource resource) { return worldFolder.resolve(resource.id()).normalize(); }
	public Path getServerDirectory() { return serverDirectory; }
	public Services services() { return services; }
	public ServerScoreboard getScoreboard() { return scoreboard; }
	public ServerAdvancementManager getAdvancements() { return advancements; }
	public Commands getCommands() { return commands; }
	public void setCommands(Commands commands) { this.commands = commands; }
	/**
	 * Created empty on first use, while the game's recipe manager holds the recipes loaded from
	 * data packs.
	 */
	public RecipeManager getRecipeManager() { if (recipeManager == null) recipeManager = new RecipeManager(); return recipeManager; }
	public void setRecipeManager(RecipeManager recipeManager) { this.recipeManager = recipeManager; }
	public RegistryAccess registryAccess() { if (registryAccess == null) registryAccess = RegistryAccess.builtin(); return registryAccess; }
	public boolean isDedicatedServer() { return dedicated; }
	public void setDedicatedServer(boolean dedicated) { this.dedicated = dedicated; }
	public boolean isRunning() { return running; }
	public boolean isStopped() { return stopped; }
	public boolean isShutdown() { return stopped; }
	public boolean isSameThread() { return Thread.currentThread() == serverThread; }
	public long getAverageTickTimeNanos() { return averageTickTimeNanos; }

	public void execute(Runnable task) {
		if (isSameThread()) task.run();
		else tasks.add(task);
	}
	public void runAllTasks() {
		Runnable task;
		while ((task = tasks.poll()) != null) task.run();
	}

	public void tickServer(BooleanSupplier haveTime) {
		long start = System.nanoTime();
		for (Consumer<MinecraftServer> hook : startTickHooks) hook.accept(this);
		tickCount++;
		runAllTasks();
		for (ServerLevel level : levels.values()) level.tick(haveTime);
		for (Consumer<MinecraftServer> hook : endTickHooks) hook.accept(this);
		emptyTicks = playerList.getPlayerCount() == 0 ? emptyTicks + 1 : 0;
		long took = System.nanoTime() - start;
		// An exponential average that weights the newest tick by one fifth: a 10 ms average and a
		// 20 ms tick give (40 + 20) / 5 = 12 ms. The game averages the last 100 tick times
		// instead.
		averageTickTimeNanos = averageTickTimeNanos == 0 ? took : (averageTickTimeNanos * 4 + took) / 5;
	}
	public void tick() { tickServer(() -> true); }

	@Override public void sendSystemMessage(Component message) {
		consoleMessages.add(message.getString());
		LOGGER.info(message.getString());
	}

	/**
	 * Writes no chunks, ignores all three flags and always returns true; only level.dat with the
	 * overworld border is written, while the game saves every level's chunks here.
	 */
	public boolean saveAllChunks(boolean suppressLogs, boolean flush, boolean force) { saveLevelData(); return true; }

	/** level.dat in the world folder; of the game's world data the stand-in keeps the overworld border (centre, size). */
	public void loadLevelData() {
		Path file = worldFolder.resolve("level.dat");
		ServerLevel level = overworld();
		if (level == null || !java.nio.file.Files.isRegularFile(file)) return;
		try {
			net.minecraft.nbt.CompoundTag data = net.minecraft.nbt.NbtIo.readCompressed(file, net.minecraft.nbt.NbtAccounter.unlimitedHeap()).getCompoundOrEmpty("Data");
			level.getWorldBorder().setCenter(data.getDoubleOr("BorderCenterX", 0.0), data.getDoubleOr("BorderCenterZ", 0.0));
			level.getWorldBorder().setSize(data.getDoubleOr("BorderSize", level.getWorldBorder().getSize()));
		} catch (java.io.IOException | RuntimeException exception) { LOGGER.error("Could not read {}", file, exception); }
	}
	private void saveLevelData() {
		ServerLevel level = overworld();
		if (level == null) return;
		net.minecraft.nbt.CompoundTag data = new net.minecraft.nbt.CompoundTag();
		data.putDouble("BorderCenterX", level.getWorldBorder().getCenterX());
		data.putDouble("BorderCenterZ", level.getWorldBorder().getCenterZ());
		data.putDouble("BorderSize", level.getWorldBorder().getSize());
		net.minecraft.nbt.CompoundTag root = new net.minecraft.nbt.CompoundTag();
		root.put("Data", data);
		try {
			java.nio.file.Files.createDirectories(worldFolder);
			net.minecraft.nbt.NbtIo.writeCompressed(root, worldFolder.resolve("level.dat"));
		} catch (java.io.IOException exception) { LOGGER.error("Could not save level.dat", exception); }
	}
	public boolean saveEverything(boolean suppressLogs, boolean flush, boolean force) {
		playerList.saveAll();
		return saveAllChunks(suppressLogs, flush, force);
	}

	public void stopServer() {
		if (stopped) return;
		running = false;
		for (Consumer<MinecraftServer> hook : stoppingHooks) hook.accept(this);
		runAllTasks();
		playerList.saveAll();
		playerList.removeAll();
		saveAllChunks(false, true, false);
		stopped = true;
		for (Consumer<MinecraftServer> hook : stoppedHooks) hook.accept(this);
	}
}
