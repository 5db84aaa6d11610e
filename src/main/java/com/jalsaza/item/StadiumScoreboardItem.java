/*
 * Places a stadium screen of many blocks in one use: a 5 by 3 wall grid for SMALL, an 8 by 4
 * screen two blocks deep for LARGE, or a single front-and-back pair for BLOCK. useOn builds an
 * ordered map from position to block state, then runs its checks in order: StadiumManager
 * validates the positions, every position is checked for room and permission, and non-SMALL kinds
 * are checked against the size limit in StadiumScreens.fits. Only after all checks pass are the
 * blocks set, in map order, and a failed set rolls back the blocks already changed. Client-side
 * uses place nothing.
 */
package com.jalsaza.item;

import com.jalsaza.block.StadiumScoreboardBlock;
import com.jalsaza.block.StadiumScreenBlock;
import com.jalsaza.block.StadiumWallScreenBlock;
import com.jalsaza.registry.ModBlocks;
import com.jalsaza.stadium.StadiumManager;
import com.jalsaza.stadium.StadiumScreens;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.shapes.CollisionContext;

public final class StadiumScoreboardItem extends BlockItem {
    /**
     * Picks the footprint, the block states built and the wording of failure messages.
     */
    private final Kind kind;

    public StadiumScoreboardItem(Kind kind, Item.Properties properties) {
        // SMALL items place the wall scoreboard block; LARGE and BLOCK both place the scoreboard
        // block.
        super(
                kind == Kind.SMALL ? ModBlocks.STADIUM_WALL_SCOREBOARD : ModBlocks.STADIUM_SCOREBOARD_BLOCK,
                properties
        );
        this.kind = kind;
    }

    public enum Kind { SMALL, LARGE, BLOCK }

    @Override
    public void registerBlocks(Map<Block, Item> map, Item item) {
        // LARGE and BLOCK share one block, so skipping LARGE leaves the BLOCK item as the item
        // registered for the scoreboard block.
        if (kind != Kind.LARGE) super.registerBlocks(map, item);
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        // Clients get SUCCESS without placing anything; the server does all placement and
        // messaging.
        if (!(context.getPlayer() instanceof ServerPlayer player)) {
            return InteractionResult.SUCCESS;
        }
        Level level = context.getLevel();
        BlockPlaceContext placement = new BlockPlaceContext(context);
        // SMALL faces out of the clicked wall face, while the other kinds face back toward the
        // player. Only SMALL can get a vertical facing here, from clicking a top or bottom face.
        Direction facing = kind == Kind.SMALL
                ? context.getClickedFace()
                : placement.getHorizontalDirection().getOpposite();
        if (facing.getAxis().isVertical()) return fail(player, "Place against a wall.");
        // The origin is the clicked block when it is replaceable, otherwise the neighbour on the
        // clicked face.
        BlockPos origin = placement.getClickedPos();
        BlockState clicked = level.getBlockState(context.getClickedPos());
        // Single blocks placed on an existing screen take over its facing; clicking its back half shifts to the front row
        if (kind == Kind.BLOCK && clicked.is(ModBlocks.STADIUM_SCOREBOARD_BLOCK)) {
            facing = clicked.getValue(StadiumScreenBlock.FACING);
            if (clicked.getValue(StadiumScoreboardBlock.BACK)) origin = origin.relative(facing);
        }
        // Columns run along this direction, so col 0 is the leftmost block seen from the front.
        Direction right = facing.getCounterClockWise();
        // Insertion order is bottom row first, left to right, with each front block followed by
        // its back block. Placement and rollback both follow this order.
        Map<BlockPos, BlockState> blocks = new LinkedHashMap<>();
        int width = kind == Kind.SMALL ? 5 : kind == Kind.LARGE ? 8 : 1;
        int height = kind == Kind.SMALL ? 3 : kind == Kind.LARGE ? 4 : 1;
        // Integer division truncates, so the origin is centred: width 5 shifts by -2 (cols -2..2),
        // width 8 shifts by -3 (three columns on one side, four on the other), and width 1 does
        // not shift.
        BlockPos bottomLeft = origin.relative(right, -(width - 1) / 2);
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                BlockPos target = bottomLeft.relative(right, col).above(row);
                if (kind == Kind.SMALL) {
                    // COLUMN and ROW record each block's cell in the 5 by 3 grid.
                    blocks.put(target, ModBlocks.STADIUM_WALL_SCOREBOARD.defaultBlockState()
                            .setValue(StadiumScreenBlock.FACING, facing)
                            .setValue(StadiumWallScreenBlock.COLUMN, col)
                            .setValue(StadiumWallScreenBlock.ROW, row));
                } else {
                    BlockState front = ModBlocks.STADIUM_SCOREBOARD_BLOCK.defaultBlockState()
                            .setValue(StadiumScreenBlock.FACING, facing);
                    blocks.put(target, front);
                    // The back block sits one step behind the front block, with the same facing
                    // and BACK set.
                    blocks.put(target.relative(facing.getOpposite()),
                            front.setValue(StadiumScoreboardBlock.BACK, true));
                }
            }
        }
        // An empty string means the placement is allowed; any other text is shown to the player as
        // the reason it is not.
        String validation = StadiumManager.get(player.level().getServer())
                .validateScoreboardPlacement(player, level, blocks.keySet().stream().toList());
        if (!validation.isEmpty()) return fail(player, validation);
        for (BlockPos target : blocks.keySet()) {
            // Every position must be inside the build height and world border, loaded,
            // replaceable, usable by the player and free of entities. The first failing position
            // ends the use before any block is changed.
            if (level.isOutsideBuildHeight(target.getY()) || !level.getWorldBorder().isWithinBounds(target)
                    || !level.isLoaded(target) || !level.getBlockState(target).canBeReplaced()
                    || !player.mayUseItemAt(target, facing, context.getItemInHand())
                    || !level.isUnobstructed(blocks.get(target), target, CollisionContext.empty())) {
                return fail(player, "The screen needs a clear " + width + " by " + height
                        + (kind == Kind.SMALL ? " wall space." : " space that is 2 blocks deep."));
            }
            // Every SMALL block needs its own wall support behind it.
            if (kind == Kind.SMALL && !StadiumWallScreenBlock.supported(level, target, facing)) {
                return fail(player, "Screen needs a solid 5 by 3 wall.");
            }
        }
        // Only front blocks are passed to the size check, so the back row does not count toward
        // the limit.
        if (kind != Kind.SMALL && !StadiumScreens.fits(level,
                blocks.entrySet().stream().filter(entry -> !entry.getValue().getValue(StadiumScoreboardBlock.BACK))
                        .map(Map.Entry::getKey).collect(Collectors.toSet()), facing)) {
            return fail(player, "Screen limit: 64 wide, 32 tall.");
        }
        // Each position's old state is recorded before it is set. If, for example, the third set
        // fails, all three recorded positions, including the failed one, are restored.
        Map<BlockPos, BlockState> previous = new LinkedHashMap<>();
        for (Map.Entry<BlockPos, BlockState> entry : blocks.entrySet()) {
            previous.put(entry.getKey(), level.getBlockState(entry.getKey()));
            if (!level.setBlock(entry.getKey(), entry.getValue(), Block.UPDATE_ALL)) {
                previous.forEach((pos, state) -> level.setBlock(pos, state, Block.UPDATE_ALL));
                return fail(player, "Screen placement failed. Item kept.");
            }
        }
        // The item is used up only after every block has been set.
        context.getItemInHand().consume(1, player);
        level.playSound(null, origin, SoundEvents.METAL_PLACE, SoundSource.BLOCKS, 1, 1);
        return InteractionResult.SUCCESS;
    }

    /**
     * Shows the message in red on the action bar and returns FAIL.
     */
    private static InteractionResult fail(ServerPlayer player, String message) {
        player.sendSystemMessage(Component.literal(message).withStyle(ChatFormatting.RED), true);
        return InteractionResult.FAIL;
    }
}
