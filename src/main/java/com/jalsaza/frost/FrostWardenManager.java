/*
 * Keeps one server-wide lockout for the Frost Warden boss fight and stores it as a small JSON file
 * in the world root. The file holds the time the next challenge may start and the UUID of the boss
 * being fought. One manager per running server is created lazily through get and dropped when that
 * server stops. Entity hooks discard loaded encounter bosses that do not match the saved UUID, and
 * they clear that UUID when the active boss is destroyed. Every change to the state goes through
 * write, which updates memory only after the file is saved.
 */
package com.jalsaza.frost;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jalsaza.ThoriumSMP;
import com.jalsaza.admin.AdminState;
import com.jalsaza.admin.ServerFeature;
import com.jalsaza.block.FrostWardenSpawnerBlock;
import com.jalsaza.command.PermissionChecks;
import com.jalsaza.entity.FrostWardenEntity;
import com.jalsaza.item.FrostWardenSpawnerItem;
import com.jalsaza.registry.ModBlocks;
import com.jalsaza.registry.ModEntities;
import com.jalsaza.registry.ModItems;
import com.jalsaza.util.AtomicFiles;

import java.io.BufferedReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class FrostWardenManager {
    /**
     * Three hours in milliseconds: 3 * 60 * 60 * 1000 = 10,800,000.
     */
    public static final long COOLDOWN_MILLIS = 3L * 60L * 60L * 1000L;
    /**
     * Reused while get is called with the same server instance, compared by identity; a different
     * server replaces it.
     */
    private static FrostWardenManager current;

    private final MinecraftServer server;
    private final Path path;
    /**
     * Kept when no file exists: a time of 0 means ready at once, because remainingMillis clamps to
     * zero, and there is no boss.
     */
    private State state = new State(0L, null);
    /**
     * Set when the file cannot be read. While true, challenges are refused, isActive is false so
     * every loaded encounter boss is discarded, and finish changes nothing; only reset clears it.
     */
    private boolean unavailable;

    /**
     * nextChallengeAt is in epoch milliseconds from System.currentTimeMillis; activeBoss is null
     * when no fight is running.
     */
    private record State(long nextChallengeAt, UUID activeBoss) {
    }

    public record ChallengeResult(boolean success, String message) {
    }

    private FrostWardenManager(MinecraftServer server) {
        this.server = server;
        path = server.getWorldPath(LevelResource.ROOT).resolve("thoriumsmp_frost_warden.json");
        if (!Files.exists(path)) {
            return;
        }

        try (BufferedReader reader = Files.newBufferedReader(path)) {
            JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
            // A missing key makes json.get return null, so getAsLong throws and the catch below
            // marks the data unavailable.
            long next = json.get("nextChallengeAt").getAsLong();
            if (next < 0) {
                throw new IllegalArgumentException("Invalid Frost Warden cooldown");
            }
            // activeBoss is optional, but a malformed UUID string throws and is treated like any
            // other corrupt file.
            state = new State(next, json.has("activeBoss") ? UUID.fromString(json.get("activeBoss").getAsString()) : null);
        } catch (Exception error) {
            // Never silently reset a global lockout on corrupted data.
            unavailable = true;
            ThoriumSMP.LOGGER.error("Could not read Frost Warden cooldown. Challenges remain locked until an administrator resets it.", error);
        }
    }

    public static FrostWardenManager get(MinecraftServer server) {
        if (current == null || current.server != server) {
            current = new FrostWardenManager(server);
        }
        return current;
    }

    public static void initialize() {
        // Building the manager at startup reads the file before any entity loads or command runs.
        ServerLifecycleEvents.SERVER_STARTED.register(FrostWardenManager::get);
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> {
            if (current != null && current.server == server) {
                current = null;
            }
        });
        // A saved encounter boss reloaded from chunks is removed unless it is the one recorded as
        // active, such as one left over after a reset.
        ServerEntityEvents.ENTITY_LOAD.register((entity, level) -> {
            if (entity instanceof FrostWardenEntity boss
                    && boss.isEncounterBoss()
                    && !FrostWardenManager.get(level.getServer()).isActive(boss.getUUID())) {
                boss.discard();
            }
        });
        // Only removals that destroy the entity end the fight, so a boss stored away with its
        // chunk keeps the lockout; finish itself checks the UUID, so discarding a stale boss
        // leaves the current one recorded.
        ServerEntityEvents.ENTITY_UNLOAD.register((entity, level) -> {
            if (entity instanceof FrostWardenEntity boss
                    && entity.getRemovalReason() != null
                    && entity.getRemovalReason().shouldDestroy()) {
                FrostWardenManager.get(level.getServer()).finish(boss);
            }
        });
        // Returning false cancels the break, so only players allowed to place the spawner can
        // remove it.
        PlayerBlockBreakEvents.BEFORE.register((level, player, pos, block, entity) -> {
            if (block.is(ModBlocks.FROST_WARDEN_SPAWNER) && !FrostWardenSpawnerItem.canPlace(player)) {
                player.sendSystemMessage(Component.literal("Creative admins only."));
                return false;
            }
            return true;
        });

        // Both the bare command and status report the cooldown, while spawner give and reset need
        // admin permission.
        CommandRegistrationCallback.EVENT.register((dispatcher, registry, environment) -> dispatcher.register(
                Commands.literal("frostwarden")
                        .executes(context -> {
                            context.getSource().sendSuccess(() -> Component.literal(FrostWardenManager.get(context.getSource().getServer()).status()), false);
                            return 1;
                        })
                        .then(Commands.literal("status").executes(context -> {
                            context.getSource().sendSuccess(() -> Component.literal(FrostWardenManager.get(context.getSource().getServer()).status()), false);
                            return 1;
                        }))
                        .then(Commands.literal("spawner").requires(PermissionChecks::canUseAdminCommands)
                                .then(Commands.literal("give").executes(context -> {
                                    ServerPlayer player = context.getSource().getPlayerOrException();
                                    if (!FrostWardenSpawnerItem.canPlace(player)) {
                                        context.getSource().sendFailure(Component.literal("Switch to Creative to get the spawner."));
                                        return 0;
                                    }
                                    player.getInventory().placeItemBackInInventory(new ItemStack(ModItems.FROST_WARDEN_SPAWNER));
                                    return 1;
                                })))
                        .then(Commands.literal("reset").requires(PermissionChecks::canUseAdminCommands)
                        .executes(context -> {
                            // reset is false when the backup or the save fails, and the command
                            // then returns 0.
                            boolean reset = FrostWardenManager.get(context.getSource().getServer()).reset();
                            context.getSource().sendSuccess(() -> Component.literal(reset ? "Frost Warden and cooldown reset." : "Could not save the Frost Warden reset."), false);
                            return reset ? 1 : 0;
                        }))));
    }

    public boolean isActive(UUID id) {
        // With no active boss, equals against null is false.
        return !unavailable && id.equals(state.activeBoss);
    }

    public long remainingMillis() {
        return Math.max(0L, state.nextChallengeAt - System.currentTimeMillis());
    }

    public String status() {
        if (unavailable) {
            return "Frost Warden unavailable. Contact an admin.";
        }
        // Rounds up to whole seconds, so 1,500 ms shows as 2 s and only a true zero counts as
        // ready; 3,725 s prints as 1h 2m 5s. A busy boss is reported before the ready check.
        long seconds = (remainingMillis() + 999L) / 1000L;
        if (state.activeBoss != null) {
            return "Frost Warden busy. Key not used.";
        }
        if (seconds == 0) {
            return "Frost Warden ready. Use a Frost Key.";
        }
        return "Server cooldown: " + seconds / 3600L + "h " + seconds % 3600L / 60L + "m " + seconds % 60L + "s.";
    }

    /**
     * Runs every check, then shows the outcome to the player in green-blue on success or red on
     * failure.
     */
    public ChallengeResult challenge(ServerPlayer player, BlockPos spawner, InteractionHand hand) {
        ChallengeResult result = tryChallenge(player, spawner, hand);
        player.sendSystemMessage(Component.literal(result.message)
                .withStyle(result.success ? ChatFormatting.AQUA : ChatFormatting.RED), true);
        return result;
    }

    private ChallengeResult tryChallenge(ServerPlayer player, BlockPos spawner, InteractionHand hand) {
        ServerLevel level = player.level();
        ItemStack key = player.getItemInHand(hand);
        // 64.0 is the squared distance, so the player must be within 8 blocks of the spawner's
        // center.
        if (!player.isAlive() || player.isSpectator()
                || player.distanceToSqr(Vec3.atCenterOf(spawner)) > 64.0
                || !level.getBlockState(spawner).is(ModBlocks.FROST_WARDEN_SPAWNER)
                || !key.is(ModItems.FROST_KEY)) {
            return new ChallengeResult(false, "Use a Frost Key on the spawner.");
        }
        if (!level.dimension().equals(Level.OVERWORLD)) {
            return new ChallengeResult(false, "Overworld only. Key not used.");
        }
        if (level.getDifficulty() == Difficulty.PEACEFUL) {
            return new ChallengeResult(false, "Peaceful difficulty. Key not used.");
        }
        if (!AdminState.get(server).isEnabled(ServerFeature.FROST_NEXUS_EQUIPMENT)) {
            return new ChallengeResult(false, "Frost crafting is disabled.");
        }
        // The status text explains which of these three conditions blocked the challenge.
        if (unavailable || state.activeBoss != null || remainingMillis() > 0) {
            return new ChallengeResult(false, status());
        }

        BlockPos spawn = findSpawn(level, spawner);
        if (spawn == null) return new ChallengeResult(false, "Need 4 tall space beside spawner. Key not used.");

        FrostWardenEntity boss = ModEntities.FROST_WARDEN.create(level, EntitySpawnReason.COMMAND);
        if (boss == null) return new ChallengeResult(false, "Summon failed. Key not used.");
        boss.setPos(spawn.getX() + 0.5, spawn.getY(), spawn.getZ() + 0.5);
        boss.bindEncounter(spawn);

        // Kept so the saved state can be rolled back if the level refuses the boss.
        State previous = state;
        // The cooldown and boss UUID are saved before the boss enters the level; if the save
        // fails, nothing has been spawned and the key is kept.
        if (!write(new State(System.currentTimeMillis() + COOLDOWN_MILLIS, boss.getUUID()))) {
            return new ChallengeResult(false, "Cooldown save failed. Key not used.");
        }
        // Restore the saved state if the level does not accept the boss.
        if (!level.addFreshEntity(boss) || boss.isRemoved()) {
            write(previous);
            return new ChallengeResult(false, "Cannot spawn here. Key not used.");
        }

        boss.setTarget(player);
        // The key is used up only at this point, after every check and the spawn have succeeded,
        // and never in Creative.
        if (!player.isCreative()) key.shrink(1);
        return new ChallengeResult(true, "Frost Warden awakened! Defeat it for a shard.");
    }

    private static BlockPos findSpawn(ServerLevel level, BlockPos spawner) {
        // Sides are tried front, clockwise, counter-clockwise, then back; on each side, distances
        // 3 to 5 and heights 0, +1, -1 are tried in that order. That gives 36 positions, and the
        // first that fits wins.
        Direction front = level.getBlockState(spawner).getValue(FrostWardenSpawnerBlock.FACING);
        for (Direction facing : new Direction[]{
                front,
                front.getClockWise(),
                front.getCounterClockWise(),
                front.getOpposite()
        }) {
            for (int distance = 3; distance <= 5; distance++) {
                for (int dy : new int[]{0, 1, -1}) {
                    BlockPos pos = spawner.relative(facing, distance).offset(0, dy, 0);
                    // The block four above must also be inside build height, matching the
                    // four-tall space the failure message asks for.
                    if (!level.isLoaded(pos) || level.isOutsideBuildHeight(pos.getY())
                            || level.isOutsideBuildHeight(pos.getY() + 4)
                            || !level.getWorldBorder().isWithinBounds(pos)) continue;
                    AABB box = ModEntities.FROST_WARDEN.getSpawnAABB(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
                    // Both corners of the boss's spawn box must lie inside the world border, not
                    // just its base block.
                    if (!level.getWorldBorder().isWithinBounds(BlockPos.containing(box.minX, box.minY, box.minZ))
                            || !level.getWorldBorder().isWithinBounds(BlockPos.containing(box.maxX, box.maxY, box.maxZ))) {
                        continue;
                    }
                    // The box must be free of collisions and liquid, and the block below must have
                    // a collision shape to stand on.
                    if (level.noCollision(box)
                            && !level.containsAnyLiquid(box)
                            && !level.getBlockState(pos.below()).getCollisionShape(level, pos.below()).isEmpty()) {
                        return pos;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Clears the boss but keeps the cooldown time; returns false for a boss that is not the active
     * encounter or when the save fails.
     */
    public boolean finish(FrostWardenEntity boss) {
        return boss.isEncounterBoss() && isActive(boss.getUUID())
                && write(new State(state.nextChallengeAt, null));
    }

    private boolean reset() {
        // Captured before write clears it, so the old boss can still be found afterwards.
        UUID previous = state.activeBoss;
        if (unavailable) {
            // Keep a copy of the unreadable file before overwriting it.
            try {
                // The backup name ends with the current time in milliseconds. If the copy fails,
                // the reset stops before the unreadable file is overwritten.
                Files.copy(path, path.resolveSibling(path.getFileName() + ".backup-" + System.currentTimeMillis()));
            } catch (Exception error) {
                ThoriumSMP.LOGGER.error("Could not back up Frost Warden data before resetting it.", error);
                return false;
            }
        }
        if (!write(new State(0L, null))) {
            return false;
        }
        // Cleared only after the new state is on disk.
        unavailable = false;
        if (previous != null) {
            // Removes the old boss in any level where it is loaded; one in an unloaded chunk is
            // discarded by the load hook later, because it is no longer active.
            for (ServerLevel level : server.getAllLevels()) {
                if (level.getEntity(previous) instanceof FrostWardenEntity boss) boss.discard();
            }
        }
        return true;
    }

    private boolean write(State next) {
        JsonObject json = new JsonObject();
        json.addProperty("nextChallengeAt", next.nextChallengeAt);
        if (next.activeBoss != null) json.addProperty("activeBoss", next.activeBoss.toString());
        try {
            // state changes only after the file is written, so memory and disk agree; on failure
            // the previous state stays in place.
            AtomicFiles.writeString(path, new GsonBuilder().setPrettyPrinting().create().toJson(json));
            state = next;
            return true;
        } catch (Exception error) {
            ThoriumSMP.LOGGER.error("Could not save Frost Warden cooldown.", error);
            return false;
        }
    }

    /**
     * Shows the same text as the status command in the player's action bar.
     */
    public void showStatus(ServerPlayer player) {
        player.sendSystemMessage(Component.literal(status()).withStyle(ChatFormatting.AQUA), true);
    }
}
