/*
 * Pastes a JSON voxel structure of colored blocks around a player, spread over server ticks. queue
 * checks the admin feature flag and that no job is running, loads the cached structure, and adds
 * one PlacementJob. The end-of-tick handler advances each job by up to BLOCKS_PER_TICK blocks and
 * drops jobs that report completion. Each job rotates block coordinates to the chosen facing,
 * centers them on the origin, sets a colored voxel block and applies its color. The job list and
 * cached structure are static state shared by the command entry points and the tick handler.
 */
package com.jalsaza.structure;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jalsaza.ThoriumSMP;
import com.jalsaza.admin.AdminState;
import com.jalsaza.admin.ServerFeature;
import com.jalsaza.block.ColoredVoxelBlockEntity;
import com.jalsaza.registry.ModBlocks;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public final class AstralManorPlacer {
	private static final String STRUCTURE_PATH = "/data/thoriumsmp/structures/astral_manor.json";
	/**
	 * Upper bound on blocks a single job places in one server tick, keeping large structures from
	 * stalling a tick.
	 */
	private static final int BLOCKS_PER_TICK = 1500;

	/**
	 * Holds at most one job, because queue refuses while the list is non-empty.
	 */
	private static final List<PlacementJob> JOBS = new ArrayList<>();
	/**
	 * Set on the first load and reused afterwards, including the empty structure stored after a
	 * load failure.
	 */
	private static StructureData cachedStructure;

	private AstralManorPlacer() {
	}

	public static void initialize() {
		ServerTickEvents.END_SERVER_TICK.register(AstralManorPlacer::tickJobs);
	}

	/**
	 * Returns a result instead of throwing, so callers can relay the message to the player; the
	 * job starts at the player's current block position in the player's level.
	 */
	public static PlacementResult queue(ServerPlayer player, Direction direction) {
		if (!AdminState.get(player.level().getServer()).isEnabled(ServerFeature.ASTRAL_MANOR)) {
			return PlacementResult.failure("Manor placement is disabled.");
		}
		if (!JOBS.isEmpty()) {
			return PlacementResult.failure("Manor placing. Wait or use /thorium manor cancel.");
		}

		// An empty block list means the resource was missing or failed to parse, so no job is
		// created.
		StructureData structure = loadStructure();
		if (structure.blocks().isEmpty()) {
			return PlacementResult.failure("Astral Manor structure data is empty.");
		}

		BlockPos origin = player.blockPosition();
		PlacementJob job = new PlacementJob(player.level(), origin, direction, player.getUUID(), structure);
		JOBS.add(job);

		return PlacementResult.success("Started placing Astral Manor at " + origin.getX() + " " + origin.getY() + " " + origin.getZ()
				+ " facing " + direction.getName() + ". Blocks: " + structure.blocks().size() + ".");
	}

	/**
	 * Returns how many jobs were dropped, which is 0 or 1 given the single-job rule in queue.
	 */
	public static int cancelAll() {
		int count = JOBS.size();
		JOBS.clear();
		return count;
	}

	public static boolean isBusy() {
		return !JOBS.isEmpty();
	}

	private static void tickJobs(MinecraftServer server) {
		// Turning the feature off stops any in-progress job on the next tick; blocks already
		// placed stay.
		if (!AdminState.get(server).isEnabled(ServerFeature.ASTRAL_MANOR)) {
			JOBS.clear();
			return;
		}

		Iterator<PlacementJob> iterator = JOBS.iterator();
		while (iterator.hasNext()) {
			PlacementJob job = iterator.next();
			if (job.tick()) {
				iterator.remove();
			}
		}
	}

	/**
	 * Missing resources and parse errors both cache an empty StructureData, so queue fails on the
	 * empty check rather than retrying the read.
	 */
	private static StructureData loadStructure() {
		if (cachedStructure != null) {
			return cachedStructure;
		}

		try (InputStream stream = AstralManorPlacer.class.getResourceAsStream(STRUCTURE_PATH)) {
			if (stream == null) {
				ThoriumSMP.LOGGER.error("Missing Astral Manor structure data at {}.", STRUCTURE_PATH);
				cachedStructure = new StructureData(0, 0, List.of());
				return cachedStructure;
			}

			JsonObject root = JsonParser.parseReader(new InputStreamReader(stream, StandardCharsets.UTF_8)).getAsJsonObject();
			int sizeX = root.get("size_x").getAsInt();
			int sizeZ = root.get("size_z").getAsInt();
			JsonArray blocks = root.getAsJsonArray("blocks");
			List<BlockData> parsedBlocks = new ArrayList<>(blocks.size());

			for (JsonElement element : blocks) {
				JsonObject block = element.getAsJsonObject();
				JsonArray pos = block.getAsJsonArray("pos");
				parsedBlocks.add(new BlockData(
						pos.get(0).getAsInt(),
						pos.get(1).getAsInt(),
						pos.get(2).getAsInt(),
						block.get("r").getAsInt(),
						block.get("g").getAsInt(),
						block.get("b").getAsInt()
				));
			}

			cachedStructure = new StructureData(sizeX, sizeZ, List.copyOf(parsedBlocks));
			ThoriumSMP.LOGGER.info("Loaded Astral Manor structure with {} colored voxel blocks.", parsedBlocks.size());
			return cachedStructure;
		} catch (Exception exception) {
			ThoriumSMP.LOGGER.error("Could not load Astral Manor structure data.", exception);
			cachedStructure = new StructureData(0, 0, List.of());
			return cachedStructure;
		}
	}

	public record PlacementResult(boolean success, String message) {
		public static PlacementResult success(String message) {
			return new PlacementResult(true, message);
		}

		public static PlacementResult failure(String message) {
			return new PlacementResult(false, message);
		}
	}

	private record StructureData(int sizeX, int sizeZ, List<BlockData> blocks) {
		/**
		 * East and west facings turn the structure a quarter turn, so its X and Z extents swap;
		 * for sizeX 20 and sizeZ 10 facing EAST, the placed width is 10 and the depth is 20.
		 */
		private int placedWidth(Direction direction) {
			return direction == Direction.EAST || direction == Direction.WEST ? sizeZ : sizeX;
		}

		private int placedDepth(Direction direction) {
			return direction == Direction.EAST || direction == Direction.WEST ? sizeX : sizeZ;
		}
	}

	private record BlockData(int x, int y, int z, int red, int green, int blue) {
	}

	private static final class PlacementJob {
		private final ServerLevel level;
		private final BlockPos origin;
		private final Direction direction;
		private final UUID requester;
		private final StructureData structure;
		private final int widthOffset;
		private final int depthOffset;
		/**
		 * Position of the next block to place in the structure's block list, carried across ticks.
		 */
		private int index;
		/**
		 * Next percentage at which a progress message is sent, rising by 10 per message sent.
		 */
		private int nextProgress = 10;

		private PlacementJob(ServerLevel level, BlockPos origin, Direction direction, UUID requester, StructureData structure) {
			this.level = level;
			this.origin = origin;
			this.direction = direction;
			this.requester = requester;
			this.structure = structure;
			// Half the rotated footprint, subtracted in place so the structure is centered on the
			// origin; a width of 20 gives an offset of 10, so rotated x 0 lands 10 blocks below
			// the origin's x.
			this.widthOffset = structure.placedWidth(direction) / 2;
			this.depthOffset = structure.placedDepth(direction) / 2;
		}

		private boolean tick() {
			List<BlockData> blocks = structure.blocks();
			int placedThisTick = 0;
			// The post-increment lets exactly BLOCKS_PER_TICK iterations run before the budget
			// check fails.
			while (index < blocks.size() && placedThisTick++ < BLOCKS_PER_TICK) {
				BlockData block = blocks.get(index++);
				place(block);
			}

			// Called before the completion check, so the requester also sees 100% before the
			// completion message.
			sendProgressIfNeeded(blocks.size());
			if (index >= blocks.size()) {
				sendRequester(Component.literal("Astral Manor placement complete.").withStyle(ChatFormatting.GREEN));
				return true;
			}

			return false;
		}

		private void place(BlockData block) {
			BlockPos rotated = rotate(block);
			BlockPos worldPos = origin.offset(rotated.getX() - widthOffset, rotated.getY(), rotated.getZ() - depthOffset);
			level.setBlock(worldPos, ModBlocks.COLORED_VOXEL.defaultBlockState(), 3);

			// Color is applied only when the placed block actually has a ColoredVoxelBlockEntity.
			if (level.getBlockEntity(worldPos) instanceof ColoredVoxelBlockEntity blockEntity) {
				blockEntity.setColor(block.red(), block.green(), block.blue());
			}
		}

		/**
		 * Maps structure coordinates into the facing's frame; for EAST with sizeX 10, block (2, y,
		 * 3) becomes (3, y, 7). Any facing other than east, south or west leaves coordinates
		 * unchanged.
		 */
		private BlockPos rotate(BlockData block) {
			return switch (direction) {
				case EAST -> new BlockPos(block.z(), block.y(), structure.sizeX() - 1 - block.x());
				case SOUTH -> new BlockPos(structure.sizeX() - 1 - block.x(), block.y(), structure.sizeZ() - 1 - block.z());
				case WEST -> new BlockPos(structure.sizeZ() - 1 - block.z(), block.y(), block.x());
				default -> new BlockPos(block.x(), block.y(), block.z());
			};
		}

		private void sendProgressIfNeeded(int total) {
			// total is never zero here because queue rejects empty structures. At most one message
			// goes out per tick, so a jump from 0% to 50% reports 50% and then reports again on
			// later ticks until nextProgress catches up.
			int progress = index * 100 / total;
			if (progress < nextProgress) {
				return;
			}

			sendRequester(Component.literal("Astral Manor placement: " + progress + "%").withStyle(ChatFormatting.AQUA));
			nextProgress += 10;
		}

		private void sendRequester(Component message) {
			// The requester may have logged out; messages are then dropped while placement
			// continues.
			ServerPlayer player = level.getServer().getPlayerList().getPlayer(requester);
			if (player != null) {
				player.sendSystemMessage(message);
			}
		}
	}
}
