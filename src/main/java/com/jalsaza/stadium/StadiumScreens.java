/*
 * Keeps one registry per server level of scoreboard screen block entities and, every 20 server
 * ticks, checks them, removes broken boards and tells each tile what to draw. Tracking calls set a
 * dirty flag, and only then are the display surfaces rebuilt. A wall scoreboard anchor gets a
 * fixed 5 by 3 surface; free-standing front scoreboard blocks are grouped by flood fill across
 * their facing plane, and the largest rectangle up to 64 by 32 becomes one surface at its anchor.
 * The static fits check uses the same flood fill so a placement can be refused before a group
 * grows past those limits.
 */
package com.jalsaza.stadium;

import com.jalsaza.block.StadiumScoreboardBlock;
import com.jalsaza.block.StadiumScreenBlock;
import com.jalsaza.block.StadiumScreenBlockEntity;
import com.jalsaza.block.StadiumWallScreenBlock;
import com.jalsaza.registry.ModBlocks;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public final class StadiumScreens {
    public static final int MAX_WIDTH = 64;
    public static final int MAX_HEIGHT = 32;
    /**
     * Keyed by instance identity; entries belonging to a server are dropped when it stops.
     */
    private static final Map<ServerLevel, StadiumScreens> LEVELS = new IdentityHashMap<>();

    private final ServerLevel level;
    /**
     * Insertion order fixes the order in which tiles are checked and in which rebuild starts each
     * flood fill.
     */
    private final Map<BlockPos, StadiumScreenBlockEntity> tiles = new LinkedHashMap<>();
    /**
     * Last seen state per position, compared in track to spot a changed block state.
     */
    private final Map<BlockPos, BlockState> states = new HashMap<>();
    /**
     * Only anchor positions get an entry; every other tile looks up null and draws nothing.
     */
    private final Map<BlockPos, Size> surfaces = new HashMap<>();
    /**
     * Starts true so the first update builds the surfaces.
     */
    private boolean dirty = true;

    private StadiumScreens(ServerLevel level) {
        this.level = level;
    }

    public static void initialize() {
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            // Updates run once every 20 ticks rather than on every tick.
            if (server.getTickCount() % 20 == 0) refresh(server);
        });
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> LEVELS.keySet().removeIf(
                level -> level.getServer() == server));
    }

    public static StadiumScreens get(ServerLevel level) {
        return LEVELS.computeIfAbsent(level, StadiumScreens::new);
    }

    public static void refresh(MinecraftServer server) {
        // Iterating over a copy lets LEVELS gain entries while updates run without breaking the
        // loop.
        for (StadiumScreens screens : new ArrayList<>(LEVELS.values())) {
            if (screens.level.getServer() == server) screens.update();
        }
    }

    public static boolean fits(Level level, Set<BlockPos> additions, Direction facing) {
        // Breadth-first search from the new blocks over loaded, same-facing front scoreboard
        // blocks, stopping with false as soon as the group spans more than 64 blocks wide or 32
        // high; the new blocks themselves are not type-checked.
        Set<BlockPos> visited = new HashSet<>(additions);
        ArrayDeque<BlockPos> queue = new ArrayDeque<>(additions);
        Direction right = facing.getCounterClockWise();
        int minX = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int minY = Integer.MAX_VALUE;
        int maxY = Integer.MIN_VALUE;
        while (!queue.isEmpty()) {
            BlockPos tile = queue.removeFirst();
            // Projects the position onto the screen's horizontal axis: facing north, right is west
            // with step -1, so a tile at x=10 gives -10, and z drops out because the search never
            // leaves the plane.
            int x = tile.getX() * right.getStepX() + tile.getZ() * right.getStepZ();
            minX = Math.min(minX, x);
            maxX = Math.max(maxX, x);
            minY = Math.min(minY, tile.getY());
            maxY = Math.max(maxY, tile.getY());
            if (maxX - minX + 1 > MAX_WIDTH || maxY - minY + 1 > MAX_HEIGHT) return false;
            for (Direction direction : new Direction[] { right, right.getOpposite(), Direction.UP, Direction.DOWN }) {
                BlockPos next = tile.relative(direction);
                if (visited.contains(next) || !level.isLoaded(next)) continue;
                BlockState state = level.getBlockState(next);
                if (state.is(ModBlocks.STADIUM_SCOREBOARD_BLOCK)
                    && !state.getValue(StadiumScoreboardBlock.BACK)
                    && state.getValue(StadiumScreenBlock.FACING) == facing) {
                    visited.add(next);
                    queue.add(next);
                }
            }
        }
        return true;
    }

    public void track(StadiumScreenBlockEntity entity) {
        BlockPos pos = entity.getBlockPos();
        // put returns the old value, so dirty is set only for a new or different entity or a
        // different block state instance.
        dirty |= tiles.put(pos, entity) != entity;
        dirty |= states.put(pos, entity.getBlockState()) != entity.getBlockState();
    }

    public void untrack(StadiumScreenBlockEntity entity) {
        // Two-argument remove only drops the entry while it still maps to this entity, so a stale
        // entity cannot evict a newer one at the same position.
        if (tiles.remove(entity.getBlockPos(), entity)) {
            states.remove(entity.getBlockPos());
            dirty = true;
        }
    }

    private void update() {
        // A copy is iterated because untrack and block removal can change tiles mid-loop.
        for (StadiumScreenBlockEntity entity : new ArrayList<>(tiles.values())) {
            BlockPos pos = entity.getBlockPos();
            // Drops tiles that were removed, unloaded or replaced by another block entity at their
            // position.
            if (entity.isRemoved() || !level.isLoaded(pos) || level.getBlockEntity(pos) != entity) {
                untrack(entity);
                continue;
            }
            BlockState state = entity.getBlockState();
            if (state.is(ModBlocks.STADIUM_SCOREBOARD_BLOCK)) {
                BlockPos partner = StadiumScoreboardBlock.partner(pos, state);
                // A scoreboard is removed only when its partner's chunk is loaded and the pair is
                // broken, so a pair split across an unloaded chunk survives.
                if (level.isLoaded(partner) && !StadiumScoreboardBlock.paired(level, pos, state)) {
                    level.removeBlock(pos, false);
                }
            } else if (state.is(ModBlocks.STADIUM_WALL_SCOREBOARD)) {
                checkWall(pos, state);
            }
        }
        if (dirty) {
            rebuild();
            dirty = false;
        }

        StadiumManager stadium = StadiumManager.get(level.getServer());
        // A closed stadium shows IDLE on every tile.
        StadiumScore score = stadium.isOpen() ? stadium.scoreboardDisplay() : StadiumScore.IDLE;
        for (Map.Entry<BlockPos, StadiumScreenBlockEntity> entry : tiles.entrySet()) {
            Size size = surfaces.get(entry.getKey());
            // Tiles without a surface get 0 by 0, inactive and IDLE; anchors get their size and
            // are active only while the stadium is open.
            entry.getValue().display(size == null ? 0 : size.width(), size == null ? 0 : size.height(),
                    stadium.isOpen() && size != null, size == null ? StadiumScore.IDLE : score);
        }
    }

    private void checkWall(BlockPos pos, BlockState state) {
        // Nothing happens until every panel position and the block behind each one are loaded;
        // then the panel is removed if any part has the wrong type, facing or anchor, or lacks
        // support.
        BlockPos anchor = StadiumWallScreenBlock.anchor(pos, state);
        Direction facing = state.getValue(StadiumScreenBlock.FACING);
        List<BlockPos> positions = StadiumWallScreenBlock.positions(anchor, facing);
        if (positions.stream().anyMatch(target -> !level.isLoaded(target)
                || !level.isLoaded(target.relative(facing.getOpposite())))) return;
        BlockState controller = level.getBlockState(anchor);
        // Tells removePanel whether the block at the anchor is still this panel's own controller.
        boolean exists = controller.is(ModBlocks.STADIUM_WALL_SCOREBOARD)
                && StadiumWallScreenBlock.anchor(anchor, controller).equals(anchor);
        boolean complete = positions.stream().allMatch(target -> {
            BlockState part = level.getBlockState(target);
            return part.is(ModBlocks.STADIUM_WALL_SCOREBOARD)
                    && part.getValue(StadiumScreenBlock.FACING) == facing
                    && StadiumWallScreenBlock.anchor(target, part).equals(anchor)
                    && StadiumWallScreenBlock.supported(level, target, facing);
        });
        if (!complete) StadiumWallScreenBlock.removePanel(level, anchor, facing, exists);
    }

    private void rebuild() {
        surfaces.clear();
        Set<BlockPos> visited = new HashSet<>();
        for (Map.Entry<BlockPos, StadiumScreenBlockEntity> entry : tiles.entrySet()) {
            BlockPos pos = entry.getKey();
            BlockState state = entry.getValue().getBlockState();
            if (state.is(ModBlocks.STADIUM_WALL_SCOREBOARD)) {
                // A wall anchor gets its 5 by 3 surface only when every position of its panel is
                // tracked here.
                if (StadiumWallScreenBlock.anchor(pos, state).equals(pos)
                        && StadiumWallScreenBlock.positions(pos, state.getValue(StadiumScreenBlock.FACING)).stream()
                        .allMatch(tiles::containsKey)) {
                    surfaces.put(pos, new Size(5, 3));
                }
                continue;
            }
            // visited.add fails for tiles already reached, so each connected group is filled once,
            // from its first tracked front tile.
            if (!front(pos, state.getValue(StadiumScreenBlock.FACING)) || !visited.add(pos)) continue;
            Direction facing = state.getValue(StadiumScreenBlock.FACING);
            Direction right = facing.getCounterClockWise();
            Set<ScoreboardLayout.Cell> cells = new HashSet<>();
            ArrayDeque<BlockPos> queue = new ArrayDeque<>();
            queue.add(pos);
            while (!queue.isEmpty()) {
                BlockPos tile = queue.removeFirst();
                cells.add(new ScoreboardLayout.Cell(
                        tile.getX() * right.getStepX() + tile.getZ() * right.getStepZ(), tile.getY()));
                for (Direction direction : new Direction[] { right, right.getOpposite(), Direction.UP, Direction.DOWN }) {
                    BlockPos next = tile.relative(direction);
                    if (!visited.contains(next) && front(next, facing)) {
                        visited.add(next);
                        queue.add(next);
                    }
                }
            }
            // A rectangle of area 0 produces no surface for the group.
            ScoreboardLayout.Rectangle rectangle = ScoreboardLayout.largestRectangle(cells, MAX_WIDTH, MAX_HEIGHT);
            if (rectangle.area() > 0) {
                int x = pos.getX() * right.getStepX() + pos.getZ() * right.getStepZ();
                // Moves from the start tile along the right axis by the difference in projected x,
                // then sets the rectangle's y; if the start projects to 5 and the rectangle's x is
                // 2, it moves -3 along right.
                BlockPos anchor = pos.relative(right, rectangle.x() - x).atY(rectangle.y());
                surfaces.put(anchor, new Size(rectangle.width(), rectangle.height()));
            }
        }
    }

    private boolean front(BlockPos pos, Direction facing) {
        // Counts only tracked tiles that are unpaired-free front scoreboard blocks with the given
        // facing and a valid partner.
        StadiumScreenBlockEntity tile = tiles.get(pos);
        if (tile == null) return false;
        BlockState state = tile.getBlockState();
        return state.is(ModBlocks.STADIUM_SCOREBOARD_BLOCK) && !state.getValue(StadiumScoreboardBlock.BACK)
                && state.getValue(StadiumScreenBlock.FACING) == facing && StadiumScoreboardBlock.paired(level, pos, state);
    }

    private record Size(int width, int height) {}
}
