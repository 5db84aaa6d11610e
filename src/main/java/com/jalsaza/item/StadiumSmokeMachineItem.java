/*
 * Places a smoke machine that needs both its own position and the block above it. StadiumManager
 * validates both positions, and the space above must also be replaceable. Any failure sends a red
 * action bar message and returns FAIL.
 */
package com.jalsaza.item;

import com.jalsaza.stadium.StadiumManager;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Block;

public final class StadiumSmokeMachineItem extends BlockItem {
    public StadiumSmokeMachineItem(Block block, Item.Properties properties) {
        super(block, properties);
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        // Non-server players fall back to the default block-item behaviour.
        if (!(context.getPlayer() instanceof ServerPlayer player)) return super.useOn(context);
        BlockPlaceContext placement = new BlockPlaceContext(context);
        BlockPos pos = placement.getClickedPos();
        String error = StadiumManager.get(player.level().getServer())
                .validateStadiumDecorationPlacement(player, context.getLevel(), List.of(pos, pos.above()));
        // Only the machine's own block is placed, but the space above must be free. A manager
        // error is reported before a blocked space above.
        if (error.isEmpty() && context.getLevel().getBlockState(pos.above()).canBeReplaced()) return place(placement);
        player.sendSystemMessage(Component.literal(
                error.isEmpty() ? "The smoke machine needs space above it." : error).withStyle(ChatFormatting.RED), true);
        return InteractionResult.FAIL;
    }
}
