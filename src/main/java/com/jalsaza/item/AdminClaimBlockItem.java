/*
 * A block item that places an admin claim block only after the claim manager approves the target
 * position. It then creates the claim once the block has actually been placed. Uses that do not
 * come from a server player fall through to normal block item behaviour.
 */
package com.jalsaza.item;

import com.jalsaza.claim.AdminClaimManager;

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

public class AdminClaimBlockItem extends BlockItem {
    public AdminClaimBlockItem(Block block, Item.Properties properties) {
        super(block, properties);
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        // Validation needs a server player and its server, so client-side or player-less uses skip
        // it.
        if (!(context.getPlayer() instanceof ServerPlayer player)) {
            return super.useOn(context);
        }

        // updatePlacementContext may return null or a changed context. The position checked below
        // is the one the block would really occupy, not the raw clicked face.
        BlockPlaceContext placementContext = updatePlacementContext(new BlockPlaceContext(context));
        if (placementContext == null) {
            return InteractionResult.FAIL;
        }

        BlockPos pos = placementContext.getClickedPos();
        AdminClaimManager manager = AdminClaimManager.get(player.level().getServer());
        // An empty string means placement is allowed; any other text is the reason shown in red to
        // the player.
        String validationError = manager.validatePlacement(player, context.getLevel(), pos);
        if (!validationError.isEmpty()) {
            player.sendSystemMessage(Component.literal(validationError).withStyle(ChatFormatting.RED));
            return InteractionResult.FAIL;
        }

        InteractionResult placement = place(placementContext);
        // The claim is created only when placement consumed the action, so a failed place never
        // leaves a claim without its block.
        if (placement.consumesAction()) {
            player.sendSystemMessage(Component.literal(manager.createClaim(context.getLevel(), pos)).withStyle(ChatFormatting.GREEN));
        }
        return placement;
    }
}
