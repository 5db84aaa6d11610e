/*
 * Hooks the server's per-player packet handler to apply server rules before vanilla handling. It
 * freezes players that FrostBladeManager holds, blocks item drops and container clicks during
 * stadium matches, and adds a team prefix to public chat names. It also redirects or blocks chat
 * commands, filters command suggestions, and passes disconnects to combat-tag handling. Each
 * blocking hook injects at HEAD and cancels, so vanilla skips the packet. The movement, drop and
 * click checks act only on the server thread.
 */
package com.jalsaza.mixin;

import com.mojang.brigadier.suggestion.Suggestions;
import com.jalsaza.admin.CombatTagManager;
import com.jalsaza.command.CommandPrivacy;
import com.jalsaza.frost.FrostBladeManager;
import com.jalsaza.stadium.StadiumManager;
import com.jalsaza.team.TeamCommands;
import com.jalsaza.team.TeamManager;

import net.minecraft.network.DisconnectionDetails;
import net.minecraft.network.chat.ChatType;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundCommandSuggestionsPacket;
import net.minecraft.network.protocol.game.ServerboundChatCommandPacket;
import net.minecraft.network.protocol.game.ServerboundChatCommandSignedPacket;
import net.minecraft.network.protocol.game.ServerboundCommandSuggestionPacket;
import net.minecraft.network.protocol.game.ServerboundContainerClickPacket;
import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ServerGamePacketListenerImpl.class)
public abstract class ServerGamePacketListenerMixin {
    @Inject(method = "handleMovePlayer", at = @At("HEAD"), cancellable = true)
    private void thoriumsmp$holdFrozenPlayer(ServerboundMovePlayerPacket packet, CallbackInfo ci) {
        ServerGamePacketListenerImpl self = (ServerGamePacketListenerImpl) (Object) this;
        // Only act once the packet has been rescheduled onto the server thread.
        if (self.player.level().getServer().isSameThread()
                && packet.hasPosition()
                && FrostBladeManager.blockPlayerMovement(self.player)) {
            // Cancelling drops the whole movement packet, so a frozen player's reported position
            // is never applied.
            ci.cancel();
        }
    }

    @Inject(method = "handlePlayerAction", at = @At("HEAD"), cancellable = true)
    private void thoriumsmp$blockStadiumDrops(ServerboundPlayerActionPacket packet, CallbackInfo ci) {
        ServerGamePacketListenerImpl self = (ServerGamePacketListenerImpl) (Object) this;
        // As with movement, nothing happens off the server thread, so the drop check runs once on
        // the rescheduled call and not on the network thread.
        if (!self.player.level().getServer().isSameThread()
                || !StadiumManager.blocksMatchItemDrop(self.player)) {
            return;
        }
        // Only the two drop actions are blocked; digging, swapping hands and other player actions
        // pass through during a match.
        ServerboundPlayerActionPacket.Action action = packet.getAction();
        if (action == ServerboundPlayerActionPacket.Action.DROP_ITEM
                || action == ServerboundPlayerActionPacket.Action.DROP_ALL_ITEMS) {
            self.player.sendSystemMessage(Component.literal("No item drops during your match."), true);
            // The client has already predicted the drop or click locally, so the full container is
            // resent to undo that prediction on screen.
            self.player.containerMenu.sendAllDataToRemote();
            ci.cancel();
        }
    }

    @Inject(method = "handleContainerClick", at = @At("HEAD"), cancellable = true)
    private void thoriumsmp$blockStadiumTransfers(ServerboundContainerClickPacket packet, CallbackInfo ci) {
        // StadiumManager receives the clicked slot number, so it can block some slots and allow
        // others.
        ServerGamePacketListenerImpl self = (ServerGamePacketListenerImpl) (Object) this;
        if (self.player.level().getServer().isSameThread()
                && StadiumManager.blocksMatchContainerClick(self.player, packet.slotNum())) {
            self.player.sendSystemMessage(Component.literal("No crafting or storage during your match."), true);
            self.player.containerMenu.sendAllDataToRemote();
            ci.cancel();
        }
    }

    /**
     * Index 2 is the ChatType.Bound argument that PlayerList.broadcastChatMessage receives, so
     * only the sender's displayed name changes and the signed message is left alone.
     */
    @ModifyArg(
            method = "broadcastChatMessage",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/server/players/PlayerList;broadcastChatMessage(Lnet/minecraft/network/chat/PlayerChatMessage;Lnet/minecraft/server/level/ServerPlayer;Lnet/minecraft/network/chat/ChatType$Bound;)V"
            ),
            index = 2
    )
    private ChatType.Bound thoriumsmp$prefixPublicChatName(ChatType.Bound chatType) {
        ServerGamePacketListenerImpl self = (ServerGamePacketListenerImpl) (Object) this;
        var manager = TeamManager.get(self.player.level().getServer());
        Component prefixed = manager.publicChatName(self.player, chatType.name());
        // This is an identity comparison. When publicChatName hands back the very Component it was
        // given, no prefix applies and the original Bound is reused. Otherwise a new Bound keeps
        // the chat type and target name and swaps in the prefixed name.
        return prefixed == chatType.name()
                ? chatType
                : new ChatType.Bound(chatType.chatType(), prefixed, chatType.targetName());
    }

    @Inject(method = "handleChatCommand", at = @At("HEAD"), cancellable = true)
    private void thoriumsmp$guardUnsignedCommand(ServerboundChatCommandPacket packet, CallbackInfo ci) {
        ServerGamePacketListenerImpl self = (ServerGamePacketListenerImpl) (Object) this;
        // A command redirected by the team handler is cancelled with no blocked message, because
        // the redirect is its whole handling and it must not also reach the privacy check.
        if (TeamCommands.redirectVanillaTeamRoot(self.player, packet.command())) {
            ci.cancel();
            return;
        }
        // Blocked commands get an explanation before the cancel; commands that are neither
        // redirected nor blocked fall through to vanilla.
        if (CommandPrivacy.blocksCommand(self.player, packet.command())) {
            CommandPrivacy.sendBlockedMessage(self.player);
            ci.cancel();
        }
    }

    @Inject(method = "handleSignedChatCommand", at = @At("HEAD"), cancellable = true)
    private void thoriumsmp$guardSignedCommand(ServerboundChatCommandSignedPacket packet, CallbackInfo ci) {
        ServerGamePacketListenerImpl self = (ServerGamePacketListenerImpl) (Object) this;
        // Mirrors the unsigned handler, so signed commands cannot bypass the team redirect or the
        // privacy block.
        if (TeamCommands.redirectVanillaTeamRoot(self.player, packet.command())) {
            ci.cancel();
            return;
        }
        if (CommandPrivacy.blocksCommand(self.player, packet.command())) {
            CommandPrivacy.sendBlockedMessage(self.player);
            ci.cancel();
        }
    }

    @Inject(method = "handleCustomCommandSuggestions", at = @At("HEAD"), cancellable = true)
    private void thoriumsmp$filterCommandSuggestions(ServerboundCommandSuggestionPacket packet, CallbackInfo ci) {
        ServerGamePacketListenerImpl self = (ServerGamePacketListenerImpl) (Object) this;
        Suggestions suggestions = CommandPrivacy.filteredSuggestions(self.player, packet.getCommand());
        // A null result means no filtering applies, and vanilla builds the suggestions as usual.
        if (suggestions != null) {
            // The reply reuses the request's id, because the client pairs a suggestions response
            // to its request by that id.
            self.send(new ClientboundCommandSuggestionsPacket(packet.getId(), suggestions));
            ci.cancel();
        }
    }

    @Inject(method = "onDisconnect", at = @At("HEAD"))
    private void thoriumsmp$punishCombatLogout(DisconnectionDetails details, CallbackInfo ci) {
        ServerGamePacketListenerImpl self = (ServerGamePacketListenerImpl) (Object) this;
        // Runs at HEAD, before vanilla disconnect handling, so the combat-tag handler still sees
        // the player as connected.
        CombatTagManager.handleDisconnect(self.player, details);
    }
}
