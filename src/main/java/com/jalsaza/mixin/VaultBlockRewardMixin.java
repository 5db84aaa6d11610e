/*
 * Pays ominous-vault coins only when an interaction actually rewards the player. A HEAD hook on
 * useItemOn notes whether the player had already been rewarded, and a RETURN hook checks again.
 * Example: the note is false, the interaction marks the player as rewarded, and the check at
 * return is true, so the reward is recorded once. On a later use the note is true, so nothing is
 * recorded. A ThreadLocal carries the note between the two hooks and is cleared at return.
 */
package com.jalsaza.mixin;

import com.jalsaza.economy.ThoriumEconomyManager;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.VaultBlock;
import net.minecraft.world.level.block.entity.vault.VaultBlockEntity;
import net.minecraft.world.level.block.entity.vault.VaultState;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.BlockHitResult;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(VaultBlock.class)
public abstract class VaultBlockRewardMixin {
    // Whether the player had already been rewarded before the vault interaction ran.
    @Unique
    private static final ThreadLocal<Boolean> THORIUMSMP_ALREADY_REWARDED = new ThreadLocal<>();

    @Inject(method = "useItemOn", at = @At("HEAD"))
    private void thoriumsmp$rememberVaultRewardState(
            ItemStack itemStack,
            BlockState state,
            Level level,
            BlockPos pos,
            Player player,
            InteractionHand hand,
            BlockHitResult hitResult,
            CallbackInfoReturnable<InteractionResult> cir
    ) {
        // Every call overwrites this thread's note, so a value left over from an earlier call
        // cannot leak in.
        THORIUMSMP_ALREADY_REWARDED.set(alreadyRewarded(state, level, pos, player));
    }

    @Inject(method = "useItemOn", at = @At("RETURN"))
    private void thoriumsmp$rewardOminousVaultCoins(
            ItemStack itemStack,
            BlockState state,
            Level level,
            BlockPos pos,
            Player player,
            InteractionHand hand,
            BlockHitResult hitResult,
            CallbackInfoReturnable<InteractionResult> cir
    ) {
        Boolean wasAlreadyRewarded = THORIUMSMP_ALREADY_REWARDED.get();
        // The note is cleared before any early return, so no stale value stays on the thread for
        // the next interaction.
        THORIUMSMP_ALREADY_REWARDED.remove();
        if (!(player instanceof ServerPlayer serverPlayer)
                || wasAlreadyRewarded == null
                || wasAlreadyRewarded
                || !ominousActive(state)
                || !(level instanceof ServerLevel serverLevel)) {
            return;
        }
        if (!(level.getBlockEntity(pos) instanceof VaultBlockEntity vault)) {
            return;
        }
        // The reward is recorded only if the vault now lists the player as rewarded, which, given
        // the note, means this interaction granted it.
        if (((VaultServerDataAccessor) vault.getServerData()).thoriumsmp$hasRewardedPlayer(player)) {
            ThoriumEconomyManager.get(serverLevel.getServer())
                    .recordOminousVaultReward(serverPlayer, serverLevel.dimension().identifier().toString(), pos);
        }
    }

    @Unique
    private static boolean alreadyRewarded(BlockState state, Level level, BlockPos pos, Player player) {
        if (!ominousActive(state)
                || !(level instanceof ServerLevel)
                || !(level.getBlockEntity(pos) instanceof VaultBlockEntity vault)) {
            // Returning true for inactive or non-ominous vaults, client levels or missing vault
            // entities makes the RETURN hook skip them.
            return true;
        }
        return ((VaultServerDataAccessor) vault.getServerData()).thoriumsmp$hasRewardedPlayer(player);
    }

    @Unique
    private static boolean ominousActive(BlockState state) {
        // Both properties are checked before they are read, so a state without them yields false
        // instead of an exception. The reward needs the vault to be ominous and active.
        return state.hasProperty((Property) VaultBlock.OMINOUS)
                && state.hasProperty(VaultBlock.STATE)
                && (Boolean) state.getValue((Property) VaultBlock.OMINOUS)
                && state.getValue(VaultBlock.STATE) == VaultState.ACTIVE;
    }
}
