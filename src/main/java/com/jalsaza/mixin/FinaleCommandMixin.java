/*
 * Blocks commands run by players whenever FinaleManager.commandAllowed rejects the raw command
 * string. It cancels performCommand before execution and sends the source a failure message.
 */
package com.jalsaza.mixin;

import com.mojang.brigadier.ParseResults;
import com.jalsaza.finale.FinaleManager;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Commands.class)
public abstract class FinaleCommandMixin {
    @Inject(method = "performCommand", at = @At("HEAD"), cancellable = true)
    private void finale$guardParticipantCommand(ParseResults<CommandSourceStack> parsed, String command, CallbackInfo ci) {
        CommandSourceStack source = parsed.getContext().getSource();
        ServerPlayer player = source.getPlayer();
        // Sources without a player, such as the console or command blocks, always pass; only
        // player-run commands are checked.
        if (player == null || FinaleManager.get(source.getServer()).commandAllowed(player, command)) return;
        source.sendFailure(Component.literal("That command is unavailable during this finale stage."));
        ci.cancel();
    }
}
