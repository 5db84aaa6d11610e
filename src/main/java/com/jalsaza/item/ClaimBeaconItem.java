/*
 * A block item for claim beacons that, for server players, checks the team claim rules before the
 * block goes down and creates the claim only after the block is actually placed; other callers
 * fall back to normal block-item use.
 */
package com.jalsaza.item;

import com.jalsaza.claim.TeamClaimManager;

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

public class ClaimBeaconItem extends BlockItem {
    public ClaimBeaconItem(Block block, Item.Properties properties) {
        super(block, properties);
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        if (context.getPlayer() instanceof ServerPlayer player) {
            BlockPlaceContext placeContext = this.updatePlacementContext(new BlockPlaceContext(context));
            if (placeContext == null) {
                return InteractionResult.FAIL;
            }

            // With a BlockPlaceContext this is the spot the block will occupy, which may be next
            // to the clicked block rather than the clicked block itself.
            BlockPos pos = placeContext.getClickedPos();
            TeamClaimManager claims = TeamClaimManager.get(player.level().getServer());
            // An empty string means the spot is allowed; any other text is the reason shown to the
            // player, and nothing is placed.
            String rejection = claims.validateClaimPlacement(player, context.getLevel(), pos);
            if (!rejection.isEmpty()) {
                player.sendSystemMessage(Component.literal(rejection).withStyle(ChatFormatting.RED));
                return InteractionResult.FAIL;
            }

            InteractionResult result = this.place(placeContext);
            if (result.consumesAction()) {
                player.sendSystemMessage(Component.literal(claims.createClaim(player, context.getLevel(), pos)).withStyle(ChatFormatting.GREEN));
            }
            return result;
        }
        return super.useOn(context);
    }
}
