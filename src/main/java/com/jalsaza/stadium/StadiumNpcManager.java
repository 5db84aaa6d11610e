/*
 * Keeps, for each server, a record of crowd NPC seats (entity UUID to dimension and block
 * position), saved as JSON in the world folder, and a map of the stadium NPC entities that are
 * loaded now. Entity load and unload events keep both maps current. The server tick refreshes the
 * Season MVP skin every 72000 ticks, re-syncs crowd visibility every 20 ticks and saves changed
 * seats every 100 ticks. Visibility shows the first N seats inside the stadium claim, where N
 * comes from the capacity percentage. Placing, removing and editing NPCs go through this class,
 * and editing uses a server-to-client and client-to-server payload pair.
 */
package com.jalsaza.stadium;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jalsaza.ThoriumSMP;
import com.jalsaza.command.PermissionChecks;
import com.jalsaza.entity.StadiumNpcEntity;
import com.jalsaza.network.payload.NpcEditC2SPayload;
import com.jalsaza.network.payload.NpcEditorS2CPayload;
import com.jalsaza.registry.ModEntities;
import com.jalsaza.stats.StatsManager;
import com.jalsaza.util.AtomicFiles;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.component.ResolvableProfile;
import net.minecraft.world.level.storage.LevelResource;

public final class StadiumNpcManager {
	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
	/**
	 * One instance at a time; get replaces it when asked about a different server.
	 */
	private static StadiumNpcManager current;
	private final MinecraftServer server;
	private final Path path;
	/**
	 * Insertion order decides which seats are shown first when capacity hides part of the crowd.
	 */
	private final Map<UUID, Seat> seats = new LinkedHashMap<>();
	private final Map<UUID, StadiumNpcEntity> loaded = new LinkedHashMap<>();
	private ResolvableProfile leader = ResolvableProfile.createUnresolved("Steve");
	/**
	 * Starts at 0, so the first server tick resolves the leader.
	 */
	private long nextLeaderRefresh;
	/**
	 * Set whenever seats differs from the file; the tick handler and save() write only while it is
	 * true.
	 */
	private boolean dirty;

	private StadiumNpcManager(MinecraftServer server) {
		this.server = server;
		this.path = server.getWorldPath(LevelResource.ROOT).resolve("thoriumsmp_stadium_crowd.json");
		// With no file present, the manager starts with no seats.
		if (Files.isRegularFile(path)) {
			try (var reader = Files.newBufferedReader(path)) {
				for (var entry : JsonParser.parseReader(reader).getAsJsonObject().getAsJsonArray("seats")) {
					var row = entry.getAsJsonObject();
					seats.put(UUID.fromString(row.get("id").getAsString()), new Seat(row.get("dimension").getAsString(),
							new BlockPos(row.get("x").getAsInt(), row.get("y").getAsInt(), row.get("z").getAsInt())));
				}
			} catch (Exception error) {
				ThoriumSMP.LOGGER.error("Could not read stadium crowd seats.", error);
				AtomicFiles.keepUnreadableCopy(path);
			}
		}
	}

	public static StadiumNpcManager get(MinecraftServer server) {
		if (current == null || current.server != server) {
			current = new StadiumNpcManager(server);
		}
		return current;
	}

	public static void initialize() {
		PayloadTypeRegistry.clientboundPlay().register(NpcEditorS2CPayload.TYPE, NpcEditorS2CPayload.CODEC);
		PayloadTypeRegistry.serverboundPlay().register(NpcEditC2SPayload.TYPE, NpcEditC2SPayload.CODEC);
		// The edit is handed to server.execute so that it runs as a task on the server.
		ServerPlayNetworking.registerGlobalReceiver(NpcEditC2SPayload.TYPE,
				(payload, context) -> context.server().execute(() -> get(context.server()).edit(context.player(), payload)));
		ServerEntityEvents.ENTITY_LOAD.register((entity, level) -> {
			if (entity instanceof StadiumNpcEntity npc) {
				get(level.getServer()).track(npc);
			}
		});
		ServerEntityEvents.ENTITY_UNLOAD.register((entity, level) -> {
			if (entity instanceof StadiumNpcEntity npc) {
				var manager = get(level.getServer());
				manager.loaded.remove(npc.getUUID());
				// Only removal reasons that destroy the entity drop its seat; a chunk unload keeps
				// the seat, so the crowd member counts again when reloaded.
				if (npc.getRemovalReason() != null && npc.getRemovalReason().shouldDestroy()) {
					manager.dirty |= manager.seats.remove(npc.getUUID()) != null;
					manager.syncCrowd();
				}
			}
		});
		ServerTickEvents.END_SERVER_TICK.register(server -> {
			var manager = get(server);
			if (server.getTickCount() >= manager.nextLeaderRefresh) {
				manager.refreshLeader();
			}
			if (server.getTickCount() % 20 == 0) {
				manager.syncCrowd();
			}
			// Saving at most every 100 ticks batches seat changes from many load events into one
			// write.
			if (manager.dirty && server.getTickCount() % 100 == 0) {
				manager.save();
			}
		});
		ServerLifecycleEvents.SERVER_STOPPED.register(server -> {
			// Saves before clearing the instance, so the next server builds a new one from the
			// file.
			if (current != null && current.server == server) {
				current.save();
				current = null;
			}
		});
	}

	public void track(StadiumNpcEntity npc) {
		// put returns the previous entry; the result is true unless this same entity instance was
		// already tracked.
		boolean newlyLoaded = loaded.put(npc.getUUID(), npc) != npc;
		if (npc.isCrowd()) {
			var seat = new Seat(npc.level().dimension().identifier().toString(), npc.blockPosition().immutable());
			// Seat is a record with value equality, so a repeat load at the same position leaves
			// dirty unchanged.
			dirty |= !seat.equals(seats.put(npc.getUUID(), seat));
			if (newlyLoaded) {
				syncCrowd();
			}
		} else if (npc.isSeasonMvp() && !npc.profile().equals(leader)) {
			npc.setProfile(leader);
			npc.setLabel("Season MVP");
		}
	}

	public int crowdCount() {
		// Counts seats in every dimension, but only those StadiumManager reports as inside its
		// claim.
		return (int) seats.values().stream().filter(seat -> StadiumManager.get(server).containsClaim(seat.dimension(), seat.pos())).count();
	}

	public static int visibleCount(int total, int capacity) {
		// Capacity is clamped to 0 to 100 and a negative total counts as 0; for example, 7 seats
		// at 30% gives ceil(2.1) = 3; the long cast keeps the product from overflowing int.
		return (int) Math.ceil((long) Math.max(0, total) * Math.clamp(capacity, 0, 100) / 100.0);
	}

	public int visibleCrowdCount() {
		var stadium = StadiumManager.get(server);
		return stadium.crowdVisible() ? visibleCount(crowdCount(), stadium.crowdCapacity()) : 0;
	}

	public void syncCrowd() {
		var stadium = StadiumManager.get(server);
		int shown = 0;
		int visible = visibleCrowdCount();
		for (var entry : seats.entrySet()) {
			boolean inClaim = stadium.containsClaim(entry.getValue().dimension(), entry.getValue().pos());
			// shown++ runs only when inClaim is true, so seats outside the claim are always hidden
			// and use none of the quota; with a quota of 2 and seats in, out, in, in, the first
			// and third are shown.
			boolean shouldShow = inClaim && shown++ < visible;
			var npc = loaded.get(entry.getKey());
			// Seats with no loaded entity still take their place in the order, so the same seats
			// are chosen once their chunks load.
			if (npc != null && !npc.isRemoved()) {
				npc.setInvisible(!shouldShow);
			}
		}
	}

	public String place(ServerPlayer player, EntityType<StadiumNpcEntity> type, BlockPos target) {
		boolean crowd = type == ModEntities.STADIUM_CROWD;
		// Crowd NPCs are checked against stadium decoration rules for both blocks they occupy; any
		// other NPC type needs admin permission instead.
		if (crowd) {
			String decorationError = StadiumManager.get(server).validateStadiumDecorationPlacement(player, player.level(), List.of(target, target.above()));
			if (!decorationError.isEmpty()) {
				return decorationError;
			}
		} else if (!PermissionChecks.canUseAdminCommands(player)) {
			return "Only administrators can place this NPC.";
		}
		var level = player.level();
		// Both blocks must lie within build height, inside the world border, be loaded and
		// replaceable; the spawn box must be free of block collisions and of other stadium NPCs.
		if (!level.isOutsideBuildHeight(target.getY()) && !level.isOutsideBuildHeight(target.getY() + 1)
				&& level.getWorldBorder().isWithinBounds(target) && level.isLoaded(target) && level.isLoaded(target.above())
				&& level.getBlockState(target).canBeReplaced() && level.getBlockState(target.above()).canBeReplaced()
				&& level.noCollision(type.getSpawnAABB(target.getX() + 0.5, target.getY(), target.getZ() + 0.5))
				&& level.getEntitiesOfClass(StadiumNpcEntity.class, type.getSpawnAABB(target.getX() + 0.5, target.getY(), target.getZ() + 0.5), npc -> true).isEmpty()) {
			var npc = type.create(level, EntitySpawnReason.COMMAND);
			if (npc == null) {
				return "The NPC could not be placed.";
			}
			npc.setPos(target.getX() + 0.5, target.getY(), target.getZ() + 0.5);
			// Adding 180 degrees makes the NPC face the player who placed it.
			npc.setYRot(player.getYRot() + 180.0F);
			npc.setYHeadRot(npc.getYRot());
			npc.yBodyRot = npc.getYRot();
			npc.setLabel(crowd ? "" : npc.isSeasonMvp() ? "Season MVP" : "Showcase");
			if (!level.addFreshEntity(npc)) {
				return "The NPC could not be placed.";
			}
			// track is harmless if the load event already ran for this instance: the entity and
			// seat are unchanged, so nothing is marked twice.
			track(npc);
			syncCrowd();
			save();
			// An empty string means success, the same convention the decoration check uses.
			return "";
		}
		return "NPC needs 2 clear blocks.";
	}

	public void refreshLeader() {
		// Uses the id of the player StatsManager reports as season leader, or "Steve" when there
		// is none.
		leader = StatsManager.get(server).seasonLeader()
				.map(player -> ResolvableProfile.createUnresolved(player.id()))
				.orElse(ResolvableProfile.createUnresolved("Steve"));
		// Next refresh in 72000 ticks (one hour at 20 ticks per second).
		nextLeaderRefresh = server.getTickCount() + 72000L;
		for (var npc : loaded.values()) {
			if (npc.isSeasonMvp() && !npc.isRemoved()) {
				npc.setProfile(leader);
				npc.setLabel("Season MVP");
			}
		}
	}

	public void openEditor(ServerPlayer player, StadiumNpcEntity npc, String feedback) {
		// Does nothing for players who fail canEdit or whose client cannot receive the editor
		// payload.
		if (!canEdit(player, npc) || !ServerPlayNetworking.canSend(player, NpcEditorS2CPayload.TYPE)) {
			return;
		}
		ServerPlayNetworking.send(player,
				new NpcEditorS2CPayload(npc.getUUID(), npc.profile().name().orElse("Steve"), npc.label(), feedback));
	}

	public static boolean canEdit(ServerPlayer player, StadiumNpcEntity npc) {
		// Only showcase NPCs can be edited, by a living administrator in the same level within 8
		// blocks (64 is 8 squared).
		return PermissionChecks.canUseAdminCommands(player) && npc.isShowcase() && !npc.isRemoved() && player.isAlive()
				&& npc.level() == player.level() && player.distanceToSqr(npc) <= 64.0;
	}

	public void edit(ServerPlayer player, NpcEditC2SPayload payload) {
		// The NPC UUID and text come from the client, so the entity is looked up again and every
		// permission check is repeated.
		if (!(player.level().getEntity(payload.npc()) instanceof StadiumNpcEntity npc) || !canEdit(player, npc)) {
			return;
		}
		String skin = payload.skinName().strip();
		String label = payload.label().strip();
		// Accepts 3 to 16 letters, digits or underscores; otherwise the editor reopens with an
		// error and nothing changes.
		if (!skin.matches("[A-Za-z0-9_]{3,16}")) {
			openEditor(player, npc, "Enter a valid Minecraft username.");
			return;
		}
		// Control characters and the section sign (the chat formatting code character) are
		// rejected along with labels over 48 characters.
		if (label.length() > 48 || label.chars().anyMatch(character -> Character.isISOControl(character) || character == '\u00a7')) {
			openEditor(player, npc, "Use a display name of up to 48 characters.");
			return;
		}
		npc.setProfile(ResolvableProfile.createUnresolved(skin));
		npc.setLabel(label);
		openEditor(player, npc, "NPC updated.");
	}

	public String removeTarget(ServerPlayer player) {
		if (!PermissionChecks.canUseAdminCommands(player)) {
			return "Only administrators can remove NPCs.";
		}
		var eye = player.getEyePosition();
		// Builds an 8-block segment from the eyes along the view direction.
		var end = eye.add(player.getViewVector(1.0F).scale(8.0));
		// Among loaded NPCs in the player's level whose slightly enlarged box the segment crosses,
		// the one nearest the player is chosen.
		var target = loaded.values().stream()
				.filter(npc -> npc.level() == player.level() && !npc.isRemoved())
				.filter(npc -> npc.getBoundingBox().inflate(0.15).clip(eye, end).isPresent())
				.min(Comparator.comparingDouble(player::distanceToSqr))
				.orElse(null);
		if (target == null) {
			return "Look at an NPC within eight blocks.";
		}
		target.discard();
		loaded.remove(target.getUUID());
		// The seat is dropped at once, and the file is written right away rather than on the next
		// periodic save.
		dirty |= seats.remove(target.getUUID()) != null;
		syncCrowd();
		save();
		return "NPC removed.";
	}

	private void save() {
		// Nothing is written unless seats changed since the last successful save.
		if (!dirty) {
			return;
		}
		var rows = new JsonArray();
		seats.forEach((id, seat) -> {
			var row = new JsonObject();
			row.addProperty("id", id.toString());
			row.addProperty("dimension", seat.dimension());
			row.addProperty("x", seat.pos().getX());
			row.addProperty("y", seat.pos().getY());
			row.addProperty("z", seat.pos().getZ());
			rows.add(row);
		});
		var root = new JsonObject();
		root.add("seats", rows);
		try {
			AtomicFiles.writeString(path, GSON.toJson(root));
			// dirty is cleared only after a successful write, so a failed save is tried again on a
			// later 100-tick check.
			dirty = false;
		} catch (Exception error) {
			ThoriumSMP.LOGGER.error("Could not save stadium crowd seats.", error);
		}
	}

	/**
	 * Value equality lets track detect an unchanged seat.
	 */
	private record Seat(String dimension, BlockPos pos) {
	}
}
