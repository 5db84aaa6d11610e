/*
 * Exposes VaultServerData's hasRewardedPlayer check through a generated invoker, so the vault
 * mixin can ask whether a player was rewarded.
 */
package com.jalsaza.mixin;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.entity.vault.VaultServerData;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(VaultServerData.class)
public interface VaultServerDataAccessor {
    @Invoker("hasRewardedPlayer")
    boolean thoriumsmp$hasRewardedPlayer(Player player);
}
