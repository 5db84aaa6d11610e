/*
 * Filters incoming player packets on the server against FinaleManager rules. Item drops and
 * container clicks are refused while the inventory is locked, and clicks in opened containers are
 * blocked outright during restricted blade stages. Chat commands rejected by commandAllowed never
 * reach the handler.
 */
package com.jalsaza.mixin;

import com.jalsaza.finale.FinaleManager;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ServerboundChatCommandPacket;
import net.minecraft.network.protocol.game.ServerboundContainerClickPacket;
import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.inventory.ContainerInput;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ServerGamePacketListenerImpl.class)
public abstract class FinalePacketMixin {
    @Shadow public ServerPlayer player;

    @Inject(method = "handlePlayerAction", at = @At("HEAD"), cancellable = true)
    private void finale$protectDrops(ServerboundPlayerActionPacket packet, CallbackInfo ci) {
        // The hook returns early unless it runs on the server thread, so manager state is read
        // only from that thread.
        if (!player.level().getServer().isSameThread()) return;
        if (FinaleManager.get(player.level().getServer()).inventoryLocked(player) && (packet.getAction() == ServerboundPlayerActionPacket.Action.DROP_ITEM
                || packet.getAction() == ServerboundPlayerActionPacket.Action.DROP_ALL_ITEMS)) {
            // Resending the inventory corrects the client, which has already removed the item it
            // predicted was dropped.
            player.inventoryMenu.sendAllDataToRemote();
            ci.cancel();
        }
    }

    @Inject(method = "handleContainerClick", at = @At("HEAD"), cancellable = true)
    private void finale$protectTransfers(ServerboundContainerClickPacket packet, CallbackInfo ci) {
        if (!player.level().getServer().isSameThread()) return;
        FinaleManager manager = FinaleManager.get(player.level().getServer());
        // Admins skip both container restrictions.
        if (manager.admin(player)) return;
        // When blades are restricted, an active player is kicked out of any container other than
        // their own inventory before the click applies.
        if (manager.data().state.bladesRestricted() && manager.active(player) && player.containerMenu != player.inventoryMenu) {
            player.closeContainer();
            ci.cancel();
            return;
        }
        // Slot -999 is a click outside the window, which drops the carried stack
        if (manager.inventoryLocked(player) && (player.containerMenu != player.inventoryMenu
                || packet.containerInput() == ContainerInput.THROW || packet.slotNum() == -999)) {
            // The click is refused, and the full menu is resent so client-side slot changes roll
            // back.
            player.containerMenu.sendAllDataToRemote();
            ci.cancel();
        }
    }

    @Inject(method = "handleChatCommand", at = @At("HEAD"), cancellable = true)
    private void finale$protectCommands(ServerboundChatCommandPacket packet, CallbackInfo ci) {
        if (!player.level().getServer().isSameThread()) return;
        if (!FinaleManager.get(player.level().getServer()).commandAllowed(player, packet.command())) {
            // The player gets a message explaining why the command was dropped.
            player.sendSystemMessage(Component.literal("That command is unavailable during this finale stage."));
            ci.cancel();
        }
    }
}
