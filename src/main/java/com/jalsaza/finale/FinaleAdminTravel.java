/*
 * Moves administrators to named finale locations and back again. safe checks a single spot for
 * solid ground, hazards and enough room for a player. destination loads the chunks around an
 * anchor, accepts official points as they are, and otherwise searches nearby for a safe spot.
 * teleport records where the player was in adminReturns and saves it, and back uses that entry,
 * removing it only after a successful return.
 */
package com.jalsaza.finale;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

public final class FinaleAdminTravel {
    private FinaleAdminTravel() {
    }

    public static boolean safe(MinecraftServer server, FinaleLocations.Point point) {
        if (point == null) return false;
        ServerLevel level = server.getLevel(point.key());
        if (level == null) return false;
        BlockPos pos = BlockPos.containing(point.position());
        // The blocks below and above must lie inside build height, and both the block itself and
        // its +1,+1 neighbour must lie inside the world border.
        if (level.isOutsideBuildHeight(pos.below()) || level.isOutsideBuildHeight(pos.above())
                || !level.getWorldBorder().isWithinBounds(pos) || !level.getWorldBorder().isWithinBounds(pos.offset(1, 0, 1))) {
            return false;
        }
        BlockState floor = level.getBlockState(pos.below());
        // The floor must be a full collision block and must not be one of the listed blocks that
        // damage a player standing on them.
        if (!floor.isCollisionShapeFullBlock(level, pos.below()) || floor.is(Blocks.MAGMA_BLOCK)
                || floor.is(Blocks.CACTUS) || floor.is(Blocks.CAMPFIRE) || floor.is(Blocks.SOUL_CAMPFIRE)) {
            return false;
        }
        // Both the feet cell and the head cell must be free of fluid and of the listed harmful or
        // portal blocks.
        for (BlockPos hazard : new BlockPos[]{pos, pos.above()}) {
            BlockState state = level.getBlockState(hazard);
            if (!state.getFluidState().isEmpty() || state.is(BlockTags.FIRE) || state.is(Blocks.WITHER_ROSE)
                    || state.is(Blocks.SWEET_BERRY_BUSH) || state.is(Blocks.POWDER_SNOW)
                    || state.is(Blocks.NETHER_PORTAL) || state.is(Blocks.END_PORTAL)) {
                return false;
            }
        }
        // Checks a player-sized box, 0.6 wide and 1.8 tall, centred on the exact point, for any
        // collision.
        return level.noCollision(new AABB(point.x() - 0.3, point.y(), point.z() - 0.3, point.x() + 0.3, point.y() + 1.8, point.z() + 0.3));
    }

    public static FinaleLocations.Point destination(MinecraftServer server, FinaleLocations.Point anchor) {
        if (anchor == null || server.getLevel(anchor.key()) == null) return null;
        ServerLevel level = server.getLevel(anchor.key());
        // Shifting right by 4 gives the chunk coordinate and rounds down, so block x 100 is in
        // chunk 6 and block x -1 is in chunk -1.
        int cx = BlockPos.containing(anchor.position()).getX() >> 4;
        int cz = BlockPos.containing(anchor.position()).getZ() >> 4;
        // Loads the 3x3 chunks around the anchor so that the block checks read real terrain,
        // including the whole 17x17 search area.
        for (int x = -1; x <= 1; x++) for (int z = -1; z <= 1; z++) level.getChunk(cx + x, cz + z);
        // Official points are returned without any safety check, after the manager has issued a
        // landing warning.
        if (FinaleLocations.official(anchor)) {
            FinaleManager.get(server).warnLanding(anchor);
            return anchor;
        }
        if (safe(server, anchor)) return anchor;
        // Search square rings of growing radius, trying heights above and below the anchor
        for (int radius = 0; radius <= 8; radius++) for (int dy = 0; dy <= 8; dy++) for (int sign : new int[]{1, -1}) for (int dx = -radius; dx <= radius; dx++) for (int dz = -radius; dz <= radius; dz++) {
            // Only cells on the ring's border are tested. Each radius tries every height before
            // moving outward, and +dy is tried before -dy. Radius 1 at dy 0 tests the 8 cells
            // around the anchor. If no cell within 8 blocks in any direction is safe, the result
            // is null.
            if (Math.max(Math.abs(dx), Math.abs(dz)) != radius) continue;
            FinaleLocations.Point candidate = anchor.offset(dx, dy * sign, dz);
            if (safe(server, candidate)) return candidate;
        }
        return null;
    }

    public static String teleport(FinaleManager manager, MinecraftServer server, String name, ServerPlayer player) {
        if (!manager.admin(player)) return "Administrator access required.";
        if (!List.of("planet", "ship", "domain", "duel").contains(name)) return "Choose planet, ship or domain.";
        // Only the domain skips the environment readiness check.
        if (!name.equals("domain") && !manager.environmentReady(name)) return "Destination unavailable: " + manager.environmentStatus(name);
        FinaleLocations.Point destination = destination(server, manager.point(name));
        if (destination == null) return "No safe arrival near " + name + ". Check /nexusfinale setup " + name + ".";
        // The position is captured before the teleport, but it is stored only if the teleport
        // succeeds, and it replaces any earlier return point.
        FinaleLocations.Point previous = FinaleLocations.Point.at(player);
        if (!destination.teleport(server, player)) return "Destination unavailable.";
        manager.data().adminReturns.put(player.getUUID(), previous);
        manager.data().save(server);
        return "Arrived at " + name + ". Use /nexusfinale back to return.";
    }

    public static String back(FinaleManager manager, MinecraftServer server, ServerPlayer player) {
        if (!manager.admin(player)) return "Administrator access required.";
        FinaleLocations.Point previous = manager.data().adminReturns.get(player.getUUID());
        if (previous == null) return "No saved return location.";
        // The saved spot goes through the same safety search, and the entry is removed only after
        // a successful teleport, so any failure keeps it for another try.
        FinaleLocations.Point destination = destination(server, previous);
        if (destination == null) return "Return location is unsafe. Saved location retained.";
        if (!destination.teleport(server, player)) return "Return dimension unavailable.";
        manager.data().adminReturns.remove(player.getUUID());
        manager.data().save(server);
        return "Returned.";
    }
}
