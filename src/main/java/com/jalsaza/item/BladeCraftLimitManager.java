/*
 * Enforces server-wide craft caps for two blade kinds and tracks which online player holds the
 * single thorium blade, persisting both to a JSON file in the world folder. One instance per
 * server is cached in a static field: SERVER_STARTED loads it from disk, SERVER_STOPPED saves and
 * drops it, and get rebuilds it if the cached one belongs to another server. canTake checks a
 * stack against the remaining cap, while recordCraft appends one record per item, saves at once
 * and broadcasts the craft. Every 20 ticks a player scan refreshes the holder, and dirty tracker
 * changes are flushed on 1200-tick boundaries.
 */
package com.jalsaza.item;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jalsaza.ThoriumSMP;
import com.jalsaza.registry.ModItems;
import com.jalsaza.util.AtomicFiles;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.LevelResource;

import org.jspecify.annotations.Nullable;

public final class BladeCraftLimitManager {
    /**
     * Pretty printing keeps the saved file readable for hand inspection.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final String FILE_NAME = "thoriumsmp_blade_crafts.json";
    /**
     * The holder rescan runs on tick counts divisible by 20; the periodic save check runs on
     * multiples of 1200 (20 * 60).
     */
    private static final int HOLDER_SCAN_INTERVAL_TICKS = 20;
    private static final int SAVE_INTERVAL_TICKS = 20 * 60;
    /**
     * The system zone is used only for chat display. The file stores epoch millis plus an ISO
     * instant, which Instant.toString writes in UTC.
     */
    private static final DateTimeFormatter DISPLAY_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss z")
            .withZone(ZoneId.systemDefault());

    /**
     * Shared by all static entry points; null between SERVER_STOPPED and the next load.
     */
    private static BladeCraftLimitManager current;

    private final MinecraftServer server;
    private final Path path;
    /**
     * Prefilled with one list per type in the constructor, so crafts.get(type) never returns null.
     * List size is the number of items crafted so far.
     */
    private final Map<BladeType, List<CraftRecord>> crafts = new EnumMap<>(BladeType.class);
    /**
     * Holder id and name stay set after the holder goes offline, so the track command can still
     * report who was last seen with the blade.
     */
    private @Nullable UUID thoriumBladeHolderId;
    private @Nullable String thoriumBladeHolderName;
    private long thoriumBladeLastSeenMillis;
    private String thoriumBladeLastSeenMethod = "";
    /**
     * True only while the most recent scan or sighting found an online player carrying the blade.
     */
    private boolean thoriumBladeCurrentlyHeld;
    /**
     * Set by every state change and cleared only by a successful write; save is a no-op while it
     * is false.
     */
    private boolean dirty;

    private BladeCraftLimitManager(MinecraftServer server) {
        this.server = server;
        this.path = server.getWorldPath(LevelResource.ROOT).resolve(FILE_NAME);
        for (BladeType type : BladeType.values()) {
            crafts.put(type, new ArrayList<>());
        }
    }

    public static void initialize() {
        ServerLifecycleEvents.SERVER_STARTED.register(BladeCraftLimitManager::load);
        ServerLifecycleEvents.SERVER_STOPPED.register(BladeCraftLimitManager::clear);
        // get loads lazily here too, so ticks arriving before SERVER_STARTED still find an
        // instance.
        ServerTickEvents.END_SERVER_TICK.register(server -> get(server).tick());
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> dispatcher.register(Commands.literal("thoriumblade")
                .executes(context -> showThoriumBladeTrack(context.getSource()))
                .then(Commands.literal("track")
                        .executes(context -> showThoriumBladeTrack(context.getSource())))));
    }

    /**
     * Stacks that are not capped blades are always allowed. For blades, the whole stack must fit.
     * Example: a warden cap of 10 with 9 records and a stack of 2 gives remaining 1 < 2, so the
     * take is refused and the action bar shows "(9/10)".
     */
    public static boolean canTake(ServerPlayer player, ItemStack stack) {
        BladeType type = BladeType.from(stack);
        if (type == null) {
            return true;
        }

        BladeCraftLimitManager manager = get(player.level().getServer());
        if (manager.remainingCrafts(type) >= stack.getCount()) {
            return true;
        }

        player.sendSystemMessage(
                Component.literal(type.displayName() + " craft limit has already been reached ("
                        + manager.crafts.get(type).size() + "/" + type.limit() + ").")
                        .withStyle(ChatFormatting.RED),
                true
        );
        return false;
    }

    public static void recordCraft(ServerPlayer player, ItemStack stack) {
        BladeType type = BladeType.from(stack);
        if (type == null) {
            return;
        }

        BladeCraftLimitManager manager = get(player.level().getServer());
        manager.record(player, type, stack.getCount());
        // Marks the crafter as holder immediately instead of waiting up to 20 ticks for the next
        // inventory scan.
        if (type == BladeType.THORIUM_BLADE) {
            manager.markThoriumBladeSeenInternal(player, "crafted");
        }
    }

    public static void markThoriumBladeSeen(ServerPlayer player, String method) {
        get(player.level().getServer()).markThoriumBladeSeenInternal(player, method);
    }

    /**
     * Each call rescans every online player, so the answer reflects inventories at this moment
     * rather than the last periodic scan.
     */
    public static boolean isCurrentThoriumBladeHolder(MinecraftServer server, UUID playerId) {
        BladeCraftLimitManager manager = get(server);
        manager.refreshThoriumBladeHolder("ladder refresh");
        return manager.thoriumBladeCurrentlyHeld && playerId.equals(manager.thoriumBladeHolderId);
    }

    public static @Nullable UUID currentThoriumBladeHolderId(MinecraftServer server) {
        BladeCraftLimitManager manager = get(server);
        manager.refreshThoriumBladeHolder("ladder refresh");
        // Returns null when nobody online holds the blade, even though the last holder's id is
        // still stored.
        return manager.thoriumBladeCurrentlyHeld ? manager.thoriumBladeHolderId : null;
    }

    public static int showAllCrafts(CommandSourceStack source) {
        BladeCraftLimitManager manager = get(source.getServer());
        int shown = 0;
        for (BladeType type : BladeType.values()) {
            shown += manager.showCrafts(source, type);
        }
        // The result is the sum of the per-type results from showCrafts, which counts an empty
        // type as 1.
        return Math.max(1, shown);
    }

    public static int showWardenCrafts(CommandSourceStack source) {
        return get(source.getServer()).showCrafts(source, BladeType.WARDEN_BLADE);
    }

    public static int showThoriumCrafts(CommandSourceStack source) {
        return get(source.getServer()).showCrafts(source, BladeType.THORIUM_BLADE);
    }

    public static int showThoriumBladeTrack(CommandSourceStack source) {
        BladeCraftLimitManager manager = get(source.getServer());
        // The rescan runs first so the command reports current inventories. This can also flip the
        // held flag and mark the state dirty.
        manager.refreshThoriumBladeHolder("command check");

        source.sendSuccess(() -> Component.literal("Thorium Blade Tracker")
                .withStyle(ChatFormatting.GOLD), false);

        // A held blade with a known name is the only case that shows a current holder with its
        // confirmation method and time.
        if (manager.thoriumBladeCurrentlyHeld && manager.thoriumBladeHolderName != null) {
            source.sendSystemMessage(Component.literal("Current holder: ")
                    .withStyle(ChatFormatting.GRAY)
                    .append(Component.literal(manager.thoriumBladeHolderName)
                            .withStyle(ChatFormatting.GOLD)));
            source.sendSystemMessage(Component.literal("Confirmed by " + manager.thoriumBladeLastSeenMethod
                            + " at " + formatTime(manager.thoriumBladeLastSeenMillis) + ".")
                    .withStyle(ChatFormatting.DARK_GRAY));
            return 1;
        }

        // When nobody holds the blade, the output depends on whether a blade has ever been
        // crafted.
        List<CraftRecord> thoriumCrafts = manager.crafts.get(BladeType.THORIUM_BLADE);
        if (thoriumCrafts.isEmpty()) {
            source.sendSystemMessage(Component.literal("The Thorium Blade has not been crafted yet.")
                    .withStyle(ChatFormatting.GRAY));
            return 1;
        }

        source.sendSystemMessage(Component.literal("No online Thorium Blade holder.")
                .withStyle(ChatFormatting.YELLOW));
        // The last-seen line appears only when a name and a positive timestamp were recorded; a
        // zero time means no sighting was stored.
        if (manager.thoriumBladeHolderName != null && manager.thoriumBladeLastSeenMillis > 0L) {
            source.sendSystemMessage(Component.literal("Last seen with: ")
                    .withStyle(ChatFormatting.GRAY)
                    .append(Component.literal(manager.thoriumBladeHolderName)
                            .withStyle(ChatFormatting.GOLD))
                    .append(Component.literal(" at " + formatTime(manager.thoriumBladeLastSeenMillis)
                            + " via " + manager.thoriumBladeLastSeenMethod + ".")
                            .withStyle(ChatFormatting.DARK_GRAY)));
        }
        return 1;
    }

    /**
     * Reloads from disk when no instance exists or the cached one belongs to a different server
     * object, replacing the shared instance.
     */
    private static BladeCraftLimitManager get(MinecraftServer server) {
        BladeCraftLimitManager manager = current;
        if (manager == null || manager.server != server) {
            manager = load(server);
        }
        return manager;
    }

    /**
     * Also serves as the SERVER_STARTED handler. The file is read before the instance becomes
     * current.
     */
    private static BladeCraftLimitManager load(MinecraftServer server) {
        BladeCraftLimitManager manager = new BladeCraftLimitManager(server);
        manager.read();
        current = manager;
        return manager;
    }

    /**
     * Managers belonging to another server are ignored. save writes only if something is dirty.
     */
    private static void clear(MinecraftServer server) {
        BladeCraftLimitManager manager = current;
        if (manager != null && manager.server == server) {
            manager.save();
            current = null;
        }
    }

    /**
     * Both checks key off the server tick count, so the scan and the save coincide on every 1200th
     * tick.
     */
    private void tick() {
        if (server.getTickCount() % HOLDER_SCAN_INTERVAL_TICKS == 0) {
            refreshThoriumBladeHolder("inventory scan");
        }
        if (dirty && server.getTickCount() % SAVE_INTERVAL_TICKS == 0) {
            save();
        }
    }

    private int remainingCrafts(BladeType type) {
        // Clamped at zero, so a list at or above its cap yields 0 rather than a negative count.
        return Math.max(0, type.limit() - crafts.get(type).size());
    }

    private void record(ServerPlayer player, BladeType type, int count) {
        // Accepts only as many items as fit under the cap. Example: thorium cap 1 with no records
        // and a count of 3 gives accepted = min(3, 1) = 1, so one record is added. A zero or
        // negative count adds nothing and skips the save and announcement.
        int accepted = Math.min(Math.max(0, count), remainingCrafts(type));
        if (accepted <= 0) {
            return;
        }

        List<CraftRecord> records = crafts.get(type);
        String playerName = player.getName().getString();
        long craftedAt = Instant.now().toEpochMilli();
        for (int index = 0; index < accepted; index++) {
            // All records from one stack share the same player and timestamp.
            records.add(new CraftRecord(player.getUUID(), playerName, craftedAt));
        }
        dirty = true;
        // Craft records are written immediately rather than waiting for the 1200-tick save, so the
        // cap survives an abrupt stop.
        save();
        // Announced after the records are added, so the broadcast count includes this craft.
        announceCraft(player, type);
    }

    private void announceCraft(ServerPlayer player, BladeType type) {
        int crafted = crafts.get(type).size();
        Component message = Component.literal(player.getName().getString())
                .withStyle(ChatFormatting.GOLD)
                .append(Component.literal(" forged "))
                .append(Component.literal(type.displayName()).withStyle(type.color()))
                .append(Component.literal(" (" + crafted + "/" + type.limit() + ")")
                        .withStyle(ChatFormatting.GRAY));
        server.getPlayerList().broadcastSystemMessage(message, false);

        // record never lets the count pass the cap, so this fires on the craft that fills it.
        if (crafted >= type.limit()) {
            server.getPlayerList().broadcastSystemMessage(
                    Component.literal(type.displayName() + " craft limit has been reached.")
                            .withStyle(ChatFormatting.DARK_PURPLE),
                    false
            );
        }
    }

    private void markThoriumBladeSeenInternal(ServerPlayer player, String method) {
        long now = Instant.now().toEpochMilli();
        // A sighting counts as new if the blade was not marked held, the holder id or name
        // differs, or the detection method changed.
        boolean changed = !thoriumBladeCurrentlyHeld
                || !player.getUUID().equals(thoriumBladeHolderId)
                || !player.getName().getString().equals(thoriumBladeHolderName)
                || !method.equals(thoriumBladeLastSeenMethod);

        // When nothing changed, these assignments rewrite equal values, so leaving dirty untouched
        // loses nothing.
        thoriumBladeHolderId = player.getUUID();
        thoriumBladeHolderName = player.getName().getString();
        thoriumBladeCurrentlyHeld = true;
        thoriumBladeLastSeenMethod = method;
        // Unchanged sightings only refresh the timestamp once per minute to limit saves.
        if (changed || now - thoriumBladeLastSeenMillis >= 60_000L) {
            thoriumBladeLastSeenMillis = now;
            dirty = true;
        }
    }

    private void refreshThoriumBladeHolder(String method) {
        // The first online player found with the blade becomes the holder, and the scan stops
        // there.
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            if (hasThoriumBlade(player)) {
                markThoriumBladeSeenInternal(player, method);
                return;
            }
        }

        // The held flag is cleared only once per loss, so repeated empty scans do not keep marking
        // the state dirty. The holder id, name and time are kept.
        if (thoriumBladeCurrentlyHeld) {
            thoriumBladeCurrentlyHeld = false;
            dirty = true;
        }
    }

    public static boolean hasThoriumBlade(ServerPlayer player) {
        // Checks both the inventory container slots and every equipment slot. It only reads and
        // does not change tracker state.
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            if (player.getInventory().getItem(slot).is(ModItems.THORIUM_BLADE)) {
                return true;
            }
        }

        for (EquipmentSlot slot : EquipmentSlot.values()) {
            if (player.getItemBySlot(slot).is(ModItems.THORIUM_BLADE)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the number of records listed, or 1 when none exist. Rows are numbered from 1 in
     * craft order.
     */
    private int showCrafts(CommandSourceStack source, BladeType type) {
        List<CraftRecord> records = crafts.get(type);
        source.sendSuccess(() -> Component.literal(type.displayName() + " crafts: "
                        + records.size() + "/" + type.limit())
                .withStyle(type.color()), false);

        if (records.isEmpty()) {
            source.sendSystemMessage(Component.literal("No " + type.displayName() + " crafts have been recorded.")
                    .withStyle(ChatFormatting.GRAY));
            return 1;
        }

        for (int index = 0; index < records.size(); index++) {
            CraftRecord record = records.get(index);
            source.sendSystemMessage(Component.literal("#" + (index + 1) + " ")
                    .withStyle(ChatFormatting.GOLD)
                    .append(Component.literal(record.playerName())
                            .withStyle(ChatFormatting.WHITE))
                    .append(Component.literal(" at " + formatTime(record.craftedAtMillis()))
                            .withStyle(ChatFormatting.GRAY)));
        }
        return records.size();
    }

    /**
     * A missing file leaves empty lists and a blank tracker, which is the state of a world with no
     * crafts.
     */
    private void read() {
        if (!Files.exists(path)) {
            return;
        }

        try (Reader reader = Files.newBufferedReader(path)) {
            JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
            JsonObject craftsRoot = root.has("crafts") && root.get("crafts").isJsonObject()
                    ? root.getAsJsonObject("crafts")
                    : new JsonObject();
            for (BladeType type : BladeType.values()) {
                // A missing or non-array entry for a type is treated as an empty list.
                JsonArray entries = craftsRoot.has(type.id()) && craftsRoot.get(type.id()).isJsonArray()
                        ? craftsRoot.getAsJsonArray(type.id())
                        : new JsonArray();
                List<CraftRecord> records = crafts.get(type);
                for (JsonElement element : entries) {
                    // Non-object elements are skipped rather than failing the whole read.
                    if (!element.isJsonObject()) {
                        continue;
                    }
                    JsonObject entry = element.getAsJsonObject();
                    // A missing or malformed playerId throws, which sends control to the catch
                    // block and discards everything read so far.
                    UUID playerId = UUID.fromString(entry.get("playerId").getAsString());
                    String playerName = entry.has("playerName") ? entry.get("playerName").getAsString() : "Unknown";
                    long craftedAtMillis = readMillis(entry, "craftedAtMillis", "craftedAt");
                    records.add(new CraftRecord(playerId, playerName, craftedAtMillis));
                    // Stops at the cap, so a file holding more entries than the limit is truncated
                    // to the first limit entries.
                    if (records.size() >= type.limit()) {
                        break;
                    }
                }
            }
            if (root.has("thoriumBladeTracker") && root.get("thoriumBladeTracker").isJsonObject()) {
                JsonObject tracker = root.getAsJsonObject("thoriumBladeTracker");
                if (tracker.has("holderId")) {
                    thoriumBladeHolderId = UUID.fromString(tracker.get("holderId").getAsString());
                }
                if (tracker.has("holderName")) {
                    thoriumBladeHolderName = tracker.get("holderName").getAsString();
                }
                thoriumBladeLastSeenMillis = readMillis(tracker, "lastSeenMillis", "lastSeenAt");
                thoriumBladeLastSeenMethod = tracker.has("lastSeenMethod")
                        ? tracker.get("lastSeenMethod").getAsString()
                        : "";
                thoriumBladeCurrentlyHeld = tracker.has("currentlyHeld") && tracker.get("currentlyHeld").getAsBoolean();
            }
        } catch (Exception exception) {
            ThoriumSMP.LOGGER.warn("Could not read blade craft limit data from {}.", path, exception);
            AtomicFiles.keepUnreadableCopy(path);
            for (List<CraftRecord> records : crafts.values()) {
                records.clear();
            }
            thoriumBladeHolderId = null;
            thoriumBladeHolderName = null;
            thoriumBladeLastSeenMillis = 0L;
            thoriumBladeLastSeenMethod = "";
            thoriumBladeCurrentlyHeld = false;
        }
    }

    /**
     * The saved limits are written alongside the records but are not read back; caps always come
     * from BladeType.
     */
    private void save() {
        if (!dirty) {
            return;
        }

        JsonObject root = new JsonObject();
        JsonObject limits = new JsonObject();
        JsonObject craftsRoot = new JsonObject();
        for (BladeType type : BladeType.values()) {
            limits.addProperty(type.id(), type.limit());
            JsonArray entries = new JsonArray();
            for (CraftRecord craft : crafts.get(type)) {
                JsonObject entry = new JsonObject();
                entry.addProperty("playerId", craft.playerId().toString());
                entry.addProperty("playerName", craft.playerName());
                entry.addProperty("craftedAtMillis", craft.craftedAtMillis());
                // Each craft time is written both as millis and as an ISO instant; readMillis
                // prefers the millis value.
                entry.addProperty("craftedAt", Instant.ofEpochMilli(craft.craftedAtMillis()).toString());
                entries.add(entry);
            }
            craftsRoot.add(type.id(), entries);
        }
        root.add("limits", limits);
        root.add("crafts", craftsRoot);
        JsonObject tracker = new JsonObject();
        if (thoriumBladeHolderId != null) {
            tracker.addProperty("holderId", thoriumBladeHolderId.toString());
        }
        if (thoriumBladeHolderName != null) {
            tracker.addProperty("holderName", thoriumBladeHolderName);
        }
        tracker.addProperty("lastSeenMillis", thoriumBladeLastSeenMillis);
        // lastSeenAt is omitted for a zero time, which readMillis turns back into 0 anyway.
        if (thoriumBladeLastSeenMillis > 0L) {
            tracker.addProperty("lastSeenAt", Instant.ofEpochMilli(thoriumBladeLastSeenMillis).toString());
        }
        tracker.addProperty("lastSeenMethod", thoriumBladeLastSeenMethod);
        tracker.addProperty("currentlyHeld", thoriumBladeCurrentlyHeld);
        root.add("thoriumBladeTracker", tracker);

        try {
            AtomicFiles.write(path, writer -> GSON.toJson(root, writer));
            // dirty is cleared only after a successful write, so a failed save is retried at the
            // next periodic check.
            dirty = false;
        } catch (IOException exception) {
            ThoriumSMP.LOGGER.error("Could not save blade craft limit data to {}.", path, exception);
        }
    }

    /**
     * Prefers the numeric key, then parses the ISO instant key, and falls back to 0, which
     * formatTime shows as "unknown time". An unparsable instant throws into read's catch block.
     */
    private static long readMillis(JsonObject json, String millisKey, String instantKey) {
        if (json.has(millisKey)) {
            return json.get(millisKey).getAsLong();
        }
        if (json.has(instantKey)) {
            return Instant.parse(json.get(instantKey).getAsString()).toEpochMilli();
        }
        return 0L;
    }

    private static String formatTime(long epochMillis) {
        // Zero or negative values mean no time was recorded.
        if (epochMillis <= 0L) {
            return "unknown time";
        }
        return DISPLAY_TIME.format(Instant.ofEpochMilli(epochMillis));
    }

    /**
     * id is the JSON key under "crafts", and limit is the server-wide cap counted by list size.
     */
    private enum BladeType {
        WARDEN_BLADE("warden_blade", "Warden Blade", 10, ChatFormatting.DARK_AQUA),
        THORIUM_BLADE("thorium_blade", "Thorium Blade", 1, ChatFormatting.GOLD);

        private final String id;
        private final String displayName;
        private final int limit;
        private final ChatFormatting color;

        BladeType(String id, String displayName, int limit, ChatFormatting color) {
            this.id = id;
            this.displayName = displayName;
            this.limit = limit;
            this.color = color;
        }

        private String id() {
            return id;
        }

        private String displayName() {
            return displayName;
        }

        private int limit() {
            return limit;
        }

        private ChatFormatting color() {
            return color;
        }

        /**
         * Both champion blade items map to the warden type and share its cap of 10. Any other item
         * returns null and is not capped.
         */
        private static @Nullable BladeType from(ItemStack stack) {
            if (stack.is(ModItems.LIFESTEAL_CHAMPION_BLADE) || stack.is(ModItems.LIFESTEAL_CHAMPION_BLADE_AWAKENED)) {
                return WARDEN_BLADE;
            }
            if (stack.is(ModItems.THORIUM_BLADE)) {
                return THORIUM_BLADE;
            }
            return null;
        }
    }

    /**
     * One record per item crafted. playerName is a snapshot taken at craft time, or "Unknown" when
     * the file lacks it.
     */
    private record CraftRecord(UUID playerId, String playerName, long craftedAtMillis) {
    }
}
