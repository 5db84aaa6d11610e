/*
 * Registers a server-to-client history payload and a `history` command that sends the calling
 * player the list of recorded event winners. The command runs three checks in order: the source
 * must be a player, the Hall of Fame feature must be enabled, and the client must accept the
 * payload. At the first failed check it reports a failure and returns 0. On success it converts
 * each stored history entry into an event name, winner name and date, and sends them all in one
 * payload.
 */
package com.jalsaza.history;

import com.jalsaza.admin.AdminState;
import com.jalsaza.admin.ServerFeature;
import com.jalsaza.endfight.EndFightManager;
import com.jalsaza.network.payload.HistoryS2CPayload;

import java.util.List;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public final class HistoryNetworking {
    private HistoryNetworking() {
    }

    public static void initialize() {
        // The clientbound type and codec are registered at initialization, so the payload can be
        // encoded whenever the command later sends it.
        PayloadTypeRegistry.clientboundPlay().register(HistoryS2CPayload.TYPE, HistoryS2CPayload.CODEC);
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> dispatcher.register(Commands.literal("history")
                .executes(context -> {
                    ServerPlayer player;
                    try {
                        player = context.getSource().getPlayerOrException();
                    } catch (Exception exception) {
                        context.getSource().sendFailure(Component.literal("This command can only be used by a player."));
                        return 0;
                    }

                    if (!AdminState.get(context.getSource().getServer()).isEnabled(ServerFeature.HALL_OF_FAME)) {
                        context.getSource().sendFailure(Component.literal("The Hall of Fame is currently disabled."));
                        return 0;
                    }
                    // canSend is false when the player's client has not registered this payload
                    // type. Such clients get a text failure instead of a packet they cannot read.
                    if (!ServerPlayNetworking.canSend(player, HistoryS2CPayload.TYPE)) {
                        context.getSource().sendFailure(Component.literal("Install the Thorium Nexus client mod."));
                        return 0;
                    }

                    // Entries keep the manager's order. An empty history still sends an empty list
                    // and the command returns 1.
                    List<HistoryS2CPayload.EventChampion> events = EndFightManager.get(context.getSource().getServer()).historyEntries().stream()
                            .map(entry -> new HistoryS2CPayload.EventChampion(entry.eventName(), entry.winnerName(), entry.date()))
                            .toList();
                    ServerPlayNetworking.send(player, new HistoryS2CPayload(events));
                    return 1;
                })));
    }
}
