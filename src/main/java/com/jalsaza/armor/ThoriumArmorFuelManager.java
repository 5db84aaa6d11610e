/*
 * Keeps a per-player, per-tier tally of how many fuel seconds that player's worn armour burned,
 * while the fuel itself stays on the item stacks. One instance per server is held in current: it
 * is read from disk on start and replaced by get when the server changes. Each tick callback burns
 * once every 20 ticks, and the file is written at most once a minute when something changed, plus
 * on stop and on a reset. read and save use the same JSON shape: a players array of id, name and
 * burnedSeconds keyed by tier id.
 */
package com.jalsaza.armor;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jalsaza.ThoriumSMP;
import com.jalsaza.admin.AdminState;
import com.jalsaza.admin.FeatureGates;
import com.jalsaza.admin.ServerFeature;
import com.jalsaza.item.PoweredArmorItem;
import com.jalsaza.util.AtomicFiles;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.LevelResource;

/*
 * Burns powered armour fuel: once a second every fuelled piece a survival player wears loses one
 * second (PoweredArmorItem.consumeSecond), while Powered Armour Fuel is enabled. Frost pieces stop
 * burning while Frost armour use is off, as they give no bonus then. The fuel itself lives on the
 * stacks; this manager keeps, per player, how many fuel seconds of each tier their armour burned,
 * in thoriumsmp_armor_fuel.json in the world folder (saved each minute when changed, and on stop).
 */
public final class ThoriumArmorFuelManager {
	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
	private static final String FILE_NAME = "thoriumsmp_armor_fuel.json";
	/**
	 * 1200 ticks, one minute at the normal 20 ticks per second.
	 */
	private static final int SAVE_INTERVAL_TICKS = 20 * 60;

	private static volatile ThoriumArmorFuelManager current;

	private final MinecraftServer server;
	private final Path path;
	/**
	 * Insertion order is kept, so the file lists players in the order they first burned fuel.
	 */
	private final Map<UUID, PlayerFuel> players = new LinkedHashMap<>();
	/**
	 * Set by each burn and by a reset; cleared only after a successful write.
	 */
	private boolean dirty;

	private ThoriumArmorFuelManager(MinecraftServer server) {
		this.server = server;
		this.path = server.getWorldPath(LevelResource.ROOT).resolve(FILE_NAME);
	}

	public static void initialize() {
		ServerLifecycleEvents.SERVER_STARTED.register(ThoriumArmorFuelManager::load);
		ServerLifecycleEvents.SERVER_STOPPED.register(ThoriumArmorFuelManager::clear);
		// The tick hook goes through get, so a tick that arrives before SERVER_STARTED still reads
		// the file instead of finding no manager.
		ServerTickEvents.END_SERVER_TICK.register(server -> get(server).tick());
	}

	public static ThoriumArmorFuelManager get(MinecraftServer server) {
		ThoriumArmorFuelManager manager = current;
		// A manager left over from another server, or none at all, is replaced by a fresh read
		// from this server's world folder.
		if (manager == null || manager.server != server) {
			manager = load(server);
		}
		return manager;
	}

	public static ThoriumArmorFuelManager load(MinecraftServer server) {
		ThoriumArmorFuelManager manager = new ThoriumArmorFuelManager(server);
		manager.read();
		current = manager;
		return manager;
	}

	/**
	 * Saves whether or not anything changed, then drops the instance so the next get reads from
	 * disk again.
	 */
	public static void clear(MinecraftServer server) {
		if (current != null && current.server == server) {
			current.save();
			current = null;
		}
	}

	public void saveNow() {
		save();
	}

	public void resetPlayerData(UUID playerId) {
		// Only a player who had a record causes a write, and it happens at once rather than at the
		// next minute.
		if (players.remove(playerId) != null) {
			dirty = true;
			save();
		}
	}

	private void tick() {
		int tick = server.getTickCount();
		// The modulo runs the burn once a second, and only while the admin panel has the fuel
		// feature on; the frost setting is read once per pass, not per piece.
		if (tick % 20 == 0 && AdminState.get(server).isEnabled(ServerFeature.THORIUM_ARMOR_FUEL)) {
			boolean frostUse = FeatureGates.frostArmorUseEnabled(server);
			for (ServerPlayer player : server.getPlayerList().getPlayers()) {
				if (player.isSpectator() || player.isCreative() || !player.isAlive()) {
					continue;
				}
				for (ThoriumArmorPiece piece : ThoriumArmorPiece.values()) {
					burn(player, player.getItemBySlot(piece.equipmentSlot()), frostUse);
				}
			}
		}
		// A change burned at tick 30 is written at tick 1200, so at most a minute of tallies is
		// lost if the server dies without stopping cleanly.
		if (dirty && tick % SAVE_INTERVAL_TICKS == 0) {
			save();
		}
	}

	private void burn(ServerPlayer player, ItemStack stack, boolean frostUse) {
		// Non-powered items, and frost pieces while frost armour use is off, neither burn nor
		// count.
		if (!(stack.getItem() instanceof PoweredArmorItem) || (!frostUse && ThoriumArmorPiece.isFrost(stack))) {
			return;
		}
		ThoriumFuelTier tier = PoweredArmorItem.fuelTier(stack);
		// An empty piece or one without a tier is skipped, so worn-out armour adds nothing to the
		// tally.
		if (tier == null || PoweredArmorItem.remainingSeconds(stack) <= 0L) {
			return;
		}
		// Fuel leaves the stack first, and then the same second is recorded against the tier read
		// before it was spent.
		PoweredArmorItem.consumeSecond(stack);
		PlayerFuel fuel = players.computeIfAbsent(player.getUUID(), ignored -> new PlayerFuel());
		// The name is refreshed on each burn, so the file shows the player's latest name.
		fuel.name = player.getName().getString();
		// Each burning piece adds one, so four fuelled pieces of one tier add 4 seconds a second.
		fuel.burned.merge(tier, 1L, Long::sum);
		dirty = true;
	}

	private void read() {
		if (!Files.exists(path)) {
			return;
		}
		try (Reader reader = Files.newBufferedReader(path)) {
			JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
			JsonArray array = root.has("players") ? root.getAsJsonArray("players") : new JsonArray();
			for (JsonElement element : array) {
				if (!element.isJsonObject()) {
					continue;
				}
				JsonObject object = element.getAsJsonObject();
				PlayerFuel fuel = new PlayerFuel();
				fuel.name = object.has("name") ? object.get("name").getAsString() : "";
				if (object.has("burnedSeconds")) {
					for (Map.Entry<String, JsonElement> entry : object.getAsJsonObject("burnedSeconds").entrySet()) {
						ThoriumFuelTier tier = ThoriumFuelTier.fromId(entry.getKey());
						if (tier != null) {
							// Negative counts are raised to 0, and tier ids that fromId does not
							// know are skipped, so they vanish on the next save.
							fuel.burned.put(tier, Math.max(0L, entry.getValue().getAsLong()));
						}
					}
				}
				// A missing or malformed id throws; the catch below then stops reading, keeping
				// only the players read before it.
				players.put(UUID.fromString(object.get("id").getAsString()), fuel);
			}
		} catch (Exception exception) {
			ThoriumSMP.LOGGER.error("Could not read armour fuel records from {}.", path, exception);
			// The unreadable file is set aside through AtomicFiles, since the next save writes
			// over the original path.
			AtomicFiles.keepUnreadableCopy(path);
		}
	}

	private void save() {
		JsonObject root = new JsonObject();
		JsonArray array = new JsonArray();
		for (Map.Entry<UUID, PlayerFuel> entry : players.entrySet()) {
			JsonObject object = new JsonObject();
			object.addProperty("id", entry.getKey().toString());
			object.addProperty("name", entry.getValue().name);
			JsonObject burned = new JsonObject();
			for (Map.Entry<ThoriumFuelTier, Long> tier : entry.getValue().burned.entrySet()) {
				burned.addProperty(tier.getKey().id(), tier.getValue());
			}
			object.add("burnedSeconds", burned);
			array.add(object);
		}
		root.add("players", array);
		try {
			AtomicFiles.write(path, writer -> GSON.toJson(root, writer));
			// Left dirty when the write fails, so the next minute's tick tries again.
			dirty = false;
		} catch (IOException exception) {
			ThoriumSMP.LOGGER.error("Could not save armour fuel records to {}.", path, exception);
		}
	}

	private static final class PlayerFuel {
		private String name = "";
		private final Map<ThoriumFuelTier, Long> burned = new EnumMap<>(ThoriumFuelTier.class);
	}
}
