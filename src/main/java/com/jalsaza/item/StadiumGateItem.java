/*
 * Block item that places a stadium gate from the server side only after two checks pass: the
 * stadium manager's placement rules for the position and facing, then the gate block's own test
 * for a clear 5 wide, 4 tall space. Either failure sends a red message and fails the use, and
 * non-server players fall through to normal placement.
 */
package com.jalsaza.item;

import com.jalsaza.block.StadiumGateBlock;
import com.jalsaza.stadium.StadiumManager;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;

public final class StadiumGateItem extends BlockItem {
    public StadiumGateItem(StadiumGateBlock block, Properties properties) {
        super(block, properties);
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        if (!(context.getPlayer() instanceof ServerPlayer player)) {
            return super.useOn(context);
        }

        BlockPlaceContext placeContext = updatePlacementContext(new BlockPlaceContext(context));
        if (placeContext == null) {
            return InteractionResult.FAIL;
        }

        BlockPos origin = placeContext.getClickedPos();
        // Facing is the opposite of the player's horizontal direction, so the gate front points
        // back toward the player.
        Direction facing = placeContext.getHorizontalDirection().getOpposite();
        String validationMessage = StadiumManager.get(player.level().getServer()).validateGatePlacement(player, context.getLevel(), origin, facing);
        if (!validationMessage.isEmpty()) {
            player.sendSystemMessage(Component.literal(validationMessage).withStyle(ChatFormatting.RED));
            return InteractionResult.FAIL;
        }

        // Manager rules are checked first; the space test runs only when they pass.
        if (!StadiumGateBlock.canBuildAt(context.getLevel(), origin, facing)) {
            player.sendSystemMessage(Component.literal("Gate needs a clear 5 wide, 4 tall space.").withStyle(ChatFormatting.RED));
            return InteractionResult.FAIL;
        }

        return place(placeContext);
    }
}
