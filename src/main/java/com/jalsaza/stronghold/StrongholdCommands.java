/*
 * Registers the /stronghold command tree through Fabric's command callback and routes each leaf to
 * the StrongholdManager of the running server. The manager's returned text is echoed to the sender
 * in aqua. Anyone can run bare "event", "event status" and the PvP yes/no choice, while every
 * other branch is gated by isAdministrator, so non-admins neither see nor run it. Leaves that act
 * for a specific player first resolve the sender as a ServerPlayer through small helpers. When the
 * sender is not a player, those helpers send a failure message and return 0.
 */
package com.jalsaza.stronghold;

import static net.minecraft.commands.Commands.literal;

import com.mojang.brigadier.Command;
import com.jalsaza.command.PermissionChecks;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public final class StrongholdCommands {

    /**
     * Private so the class is used only through its static initialize method.
     */
    private StrongholdCommands() {
    }

    /**
     * The callback fires each time the server builds its command dispatcher, so the tree is added
     * to every new dispatcher rather than kept anywhere here.
     */
    public static void initialize() {
        // Bare "event" and "event status" both print eventStatus(), so either form works. On
        // branches such as room1 or access, requires sits on the branch literal and guards its
        // whole subtree. Under event, it is placed only on start and stop.
        CommandRegistrationCallback.EVENT.register((dispatcher, registry, environment) -> dispatcher.register(
            literal("stronghold")
                .then(literal("event")
                    .executes(context -> reply(context.getSource(), StrongholdManager.get(context.getSource().getServer()).eventStatus()))
                    .then(literal("status")
                        .executes(context -> reply(context.getSource(), StrongholdManager.get(context.getSource().getServer()).eventStatus())))
                    .then(literal("start")
                        .requires(StrongholdCommands::isAdministrator)
                        .executes(context -> reply(context.getSource(), StrongholdManager.get(context.getSource().getServer()).startEvent())))
                    .then(literal("stop")
                        .requires(StrongholdCommands::isAdministrator)
                        .executes(context -> reply(context.getSource(), StrongholdManager.get(context.getSource().getServer()).stopEvent())))
                    .then(literal("yes")
                        .executes(context -> choosePvp(context.getSource(), true)))
                    .then(literal("no")
                        .executes(context -> choosePvp(context.getSource(), false))))
                .then(literal("room1")
                    .requires(StrongholdCommands::isAdministrator)
                    .then(literal("spawn")
                        .executes(context -> spawnRoom(context.getSource(), 1))))
                .then(literal("room2")
                    .requires(StrongholdCommands::isAdministrator)
                    .then(literal("spawn")
                        .executes(context -> spawnRoom(context.getSource(), 2))))
                .then(literal("room3")
                    .requires(StrongholdCommands::isAdministrator)
                    .then(literal("spawn")
                        .executes(context -> spawnRoom(context.getSource(), 3))))
                .then(literal("colossus")
                    .requires(StrongholdCommands::isAdministrator)
                    .then(literal("spawn")
                        .executes(context -> spawnColossus(context.getSource()))))
                .then(literal("access")
                    .requires(StrongholdCommands::isAdministrator)
                    .then(literal("open")
                        .executes(context -> reply(context.getSource(), StrongholdManager.get(context.getSource().getServer()).openAccess())))
                    .then(literal("close")
                        .executes(context -> reply(context.getSource(), StrongholdManager.get(context.getSource().getServer()).closeAccess())))
                    .then(literal("status")
                        .executes(context -> reply(context.getSource(), StrongholdManager.get(context.getSource().getServer()).accessStatus()))))
                .then(literal("progress")
                    .requires(StrongholdCommands::isAdministrator)
                    .then(literal("status")
                        .executes(context -> reply(context.getSource(), StrongholdManager.get(context.getSource().getServer()).progressionStatus()))))
                .then(literal("reset")
                    .requires(StrongholdCommands::isAdministrator)
                    .then(literal("confirm")
                        .executes(context -> reply(context.getSource(), StrongholdManager.get(context.getSource().getServer()).resetProgression()))))
                .then(literal("protection")
                    .requires(StrongholdCommands::isAdministrator)
                    .then(literal("bypass")
                        .then(literal("on")
                            .executes(context -> changeBypass(context.getSource(), true)))
                        .then(literal("off")
                            .executes(context -> changeBypass(context.getSource(), false)))
                        .then(literal("status")
                            .executes(context -> bypassStatus(context.getSource())))))
                .then(literal("sentinel")
                    .requires(StrongholdCommands::isAdministrator)
                    .then(literal("spawn")
                        .executes(context -> spawnSentinel(context.getSource())))
                    .then(literal("clear")
                        .executes(context -> reply(context.getSource(), StrongholdManager.get(context.getSource().getServer()).clearSentinel())))
                    .then(literal("status")
                        .executes(context -> reply(context.getSource(), StrongholdManager.get(context.getSource().getServer()).sentinelStatus()))))
        ));
    }

    /**
     * Only a player can choose: getPlayerOrException throws for non-player sources, and the catch
     * turns that into a failure message and result 0, which Brigadier counts as a failed run.
     * Whatever text the manager returns is sent through reply, so even a refusal from the manager
     * is reported as success.
     */
    private static int choosePvp(CommandSourceStack source, boolean participating) {
        ServerPlayer player;
        try {
            player = source.getPlayerOrException();
        } catch (Exception exception) {
            source.sendFailure(Component.literal("Choose PvP participation in game."));
            return 0;
        }
        return reply(source, StrongholdManager.get(source.getServer()).choosePostStrongholdPvp(player, participating));
    }

    /**
     * No range check is needed on room because only the room1, room2 and room3 literals call this,
     * passing 1, 2 or 3.
     */
    private static int spawnRoom(CommandSourceStack source, int room) {
        ServerPlayer player;
        try {
            player = source.getPlayerOrException();
        } catch (Exception exception) {
            source.sendFailure(Component.literal("Spawn rooms in game as an admin."));
            return 0;
        }
        return reply(source, StrongholdManager.get(source.getServer()).spawnRoom(player, room));
    }

    /**
     * Same player check as the other spawn helpers; the manager's spawnColossus result text is
     * sent back unchanged.
     */
    private static int spawnColossus(CommandSourceStack source) {
        ServerPlayer player;
        try {
            player = source.getPlayerOrException();
        } catch (Exception exception) {
            source.sendFailure(Component.literal("Spawn the Colossus in game as an admin."));
            return 0;
        }
        return reply(source, StrongholdManager.get(source.getServer()).spawnColossus(player));
    }

    /**
     * Bypass is stored per player id, so a player sender is required; setProtectionBypass supplies
     * the message shown.
     */
    private static int changeBypass(CommandSourceStack source, boolean enabled) {
        ServerPlayer player;
        try {
            player = source.getPlayerOrException();
        } catch (Exception exception) {
            source.sendFailure(Component.literal("Change bypass in game as an admin."));
            return 0;
        }
        return reply(source, StrongholdManager.get(source.getServer()).setProtectionBypass(player, enabled));
    }

    /**
     * Unlike the other helpers, this builds its own text from the boolean, e.g. true gives "Your
     * Stronghold protection bypass is ON.".
     */
    private static int bypassStatus(CommandSourceStack source) {
        ServerPlayer player;
        try {
            player = source.getPlayerOrException();
        } catch (Exception exception) {
            source.sendFailure(Component.literal("Check bypass status in game."));
            return 0;
        }
        boolean enabled = StrongholdManager.get(source.getServer()).isProtectionBypassEnabled(player);
        return reply(source, "Your Stronghold protection bypass is " + (enabled ? "ON" : "OFF") + ".");
    }

    /**
     * The player check comes first so the manager always gets a real player for spawnSentinel.
     */
    private static int spawnSentinel(CommandSourceStack source) {
        ServerPlayer player;
        try {
            player = source.getPlayerOrException();
        } catch (Exception exception) {
            source.sendFailure(Component.literal("Spawn Sentinels in game as an admin."));
            return 0;
        }
        return reply(source, StrongholdManager.get(source.getServer()).spawnSentinel(player));
    }

    /**
     * Sends the message as a success without broadcasting to other admins (the false flag) and
     * returns SINGLE_SUCCESS, so every manager outcome counts as a successful command.
     */
    private static int reply(CommandSourceStack source, String message) {
        source.sendSuccess(() -> Component.literal(message).withStyle(ChatFormatting.AQUA), false);
        return Command.SINGLE_SUCCESS;
    }

    /**
     * Used as the requires predicate on every gated branch, so one admin rule from
     * PermissionChecks covers them all.
     */
    private static boolean isAdministrator(CommandSourceStack source) {
        return PermissionChecks.canUseAdminCommands(source);
    }
}
