/*
 * Defines the acid bucket. useOn picks the clicked block if it is replaceable, otherwise the block
 * against the clicked face. On the server it checks the Thorium Acid feature, the build height,
 * the world border, replaceability and edit permission. It then places one acid block, plays a
 * sound, and swaps the bucket for an empty one unless the player is in creative mode.
 */
package com.jalsaza.item;

import com.jalsaza.admin.AdminState;
import com.jalsaza.admin.ServerFeature;
import com.jalsaza.registry.ModBlocks;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Pours one Thorium Acid block against the clicked face (or into the clicked block when that can be
 * replaced) and leaves an empty bucket; creative players keep the full bucket. An empty bucket used
 * on acid fills it again (ThoriumAcidBlock). Pouring is refused while Thorium Acid is disabled.
 */
public final class ThoriumAcidBucketItem extends Item {
    public ThoriumAcidBucketItem(Item.Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        Level level = context.getLevel();
        Player player = context.getPlayer();
        BlockPos clicked = context.getClickedPos();
        // Clicking tall grass pours into the grass itself; clicking the top of stone pours into
        // the block above it.
        BlockPos target = level.getBlockState(clicked).canBeReplaced() ? clicked : clicked.relative(context.getClickedFace());
        // The client returns SUCCESS before any check, so the hand swings while the server
        // decides.
        if (!(level instanceof ServerLevel serverLevel)) {
            return InteractionResult.SUCCESS;
        }
        if (!AdminState.get(serverLevel.getServer()).isEnabled(ServerFeature.THORIUM_ACID_DAMAGE)) {
            if (player instanceof ServerPlayer serverPlayer) {
                serverPlayer.sendSystemMessage(Component.literal(ServerFeature.THORIUM_ACID_DAMAGE.displayName() + " is disabled on this server.")
                        .withStyle(ChatFormatting.RED), true);
            }
            return InteractionResult.FAIL;
        }
        BlockState current = level.getBlockState(target);
        // The use is refused at the height limit, outside the world border, on a block that cannot
        // be replaced, on existing acid, or where the player may not build. A null player
        // (non-player use) skips only the permission check.
        if (level.isOutsideBuildHeight(target.getY()) || !level.getWorldBorder().isWithinBounds(target)
                || !current.canBeReplaced() || current.is(ModBlocks.THORIUM_ACID)
                || (player != null && !player.mayUseItemAt(target, context.getClickedFace(), context.getItemInHand()))) {
            return InteractionResult.FAIL;
        }
        // setBlock can return false, for example when LevelBlockChangeMixin's Stronghold guard
        // rejects the position; the bucket is then kept.
        if (!level.setBlock(target, ModBlocks.THORIUM_ACID.defaultBlockState(), Block.UPDATE_ALL)) {
            return InteractionResult.FAIL;
        }
        level.playSound(null, target, SoundEvents.PORTAL_AMBIENT, SoundSource.BLOCKS, 0.6F, 1.8F);
        if (player != null && !player.isCreative()) {
            // The held stack becomes a single empty bucket.
            player.setItemInHand(context.getHand(), new ItemStack(Items.BUCKET));
        }
        return InteractionResult.SUCCESS_SERVER;
    }
}
