/*
 * Registers the /nexusfinale command tree and a standalone /enderchest command through the Fabric
 * registration callback, so initialize must be called before commands are registered. Nearly every
 * subcommand is gated by one shared admin predicate. Each one looks up the per-server
 * FinaleManager when it runs, hands it the parsed arguments and echoes the returned text to the
 * sender. Subcommands backed by a result object report failure as failure and return 0; the others
 * always report success and return 1. Only ladder and enderchest are open to every source.
 */
package com.jalsaza.finale;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.jalsaza.command.PermissionChecks;

import java.util.function.Predicate;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;

public final class FinaleCommands
{
    private FinaleCommands()
    {
    }

    /**
     * Only adds a listener; the whole tree, predicate included, is rebuilt each time the callback
     * fires, so every registration pass gets fresh nodes.
     */
    public static void initialize()
    {
        CommandRegistrationCallback.EVENT.register((dispatcher, registry, environment) -> {
            // Passes for sources that PermissionChecks allows, or for a player whose UUID appears
            // in the configured extra admin list. Console and other playerless sources can pass
            // only through the first check. The list is read from FinaleConfig on each evaluation
            // rather than captured here.
            Predicate<CommandSourceStack> admin = source -> PermissionChecks.canUseAdminCommands(source) ||
                    (source.getPlayer() != null && FinaleConfig.extraAdmin(source.getPlayer().getUUID()));
            var root = Commands.literal("nexusfinale");
            // Builds fourteen argument-free subcommands that share one executor, with node
            // captured so the executor knows which branch to take. A name added to this array
            // needs a matching case below, or running it hits the default and throws.
            for (String node : new String[]{"generate", "generationstatus", "status", "validate", "start", "summonboss", "pause", "resume", "nextstage", "end", "reset", "participants", "survivors", "damage"})
                root.then(Commands.literal(node).requires(admin).executes(context -> {
                    // Fetched per execution because the server is only known from the command
                    // source.
                    FinaleManager manager = FinaleManager.get(context.getSource().getServer());
                    // Reset, pause/resume and recoverboss return a result with a success flag, so
                    // they are handled apart from the text branch: a failure is shown as an error
                    // and the command returns 0.
                    if (node.equals("reset"))
                    {
                        var result = manager.reset();
                        if (result.success()) context.getSource().sendSuccess(() -> net.minecraft.network.chat.Component.literal(result.message()), false);
                        else context.getSource().sendFailure(net.minecraft.network.chat.Component.literal(result.message()));
                        return result.success() ? 1 : 0;
                    }
                    if (node.equals("pause") || node.equals("resume"))
                    {
                        // One manager call serves both subcommands, with true meaning pause and
                        // false meaning resume; the sender's text name is passed along.
                        var result = manager.pauseControl(node.equals("pause"), context.getSource().getTextName());
                        if (result.success()) context.getSource().sendSuccess(() -> net.minecraft.network.chat.Component.literal(result.message()), false);
                        else context.getSource().sendFailure(net.minecraft.network.chat.Component.literal(result.message()));
                        return result.success() ? 1 : 0;
                    }
                    // Every remaining node yields plain text that is always sent as success,
                    // whatever it says.
                    String text = switch (node)
                    {
                        case "generate" -> manager.generate();
                        case "generationstatus" -> manager.generationStatus();
                        case "status" -> manager.status();
                        case "validate" -> manager.validate();
                        case "start" -> manager.start();
                        case "summonboss" -> manager.summonBoss();
                        case "nextstage" -> manager.nextStage();
                        case "end" -> manager.end();
                        // Joins entries as "name (id)" separated by commas, so two participants
                        // give "A (1), B (2)". The reduce is empty when there are none, which is
                        // why the fallback text is needed.
                        case "participants" -> manager.data().participants.values().stream().map(p -> p.name + " (" + p.id + ")")
                                .reduce((a, b) -> a + ", " + b).orElse("No participants registered.");
                        // Shows names only, joined the same way.
                        case "survivors" -> manager.survivors().stream().map(p -> p.name).reduce((a, b) -> a + ", " + b).orElse("No survivors.");
                        case "damage" -> manager.damageStandings();
                        // Unreachable while the array above and these cases list the same names.
                        default -> throw new IllegalArgumentException(node);
                    };
                    // The false flag keeps the feedback from being broadcast to other operators.
                    context.getSource().sendSuccess(() -> net.minecraft.network.chat.Component.literal(text), false);
                    return 1;
                }));
            // The suggestions are hints only: any single word reaches adminTeleport, which decides
            // what it means. getPlayerOrException makes the command fail for non-player sources.
            root.then(Commands.literal("tp").requires(admin).then(Commands.argument("destination", StringArgumentType.word()).suggests((context, builder) -> {
                        for (String option : new String[]{"planet", "ship", "domain"}) builder.suggest(option);
                        return builder.buildFuture();
                    }).executes(context -> {
                        String result = FinaleManager.get(context.getSource().getServer()).adminTeleport(StringArgumentType.getString(context, "destination"),
                                context.getSource().getPlayerOrException());
                        context.getSource().sendSuccess(() -> net.minecraft.network.chat.Component.literal(result), false);
                        return 1;
                    })));
            root.then(Commands.literal("back").requires(admin).executes(context -> {
                String result = FinaleManager.get(context.getSource().getServer()).adminBack(context.getSource().getPlayerOrException());
                context.getSource().sendSuccess(() -> net.minecraft.network.chat.Component.literal(result), false);
                return 1;
            }));
            // The environment node has no executor of its own, so the trailing literal confirm is
            // required. "generationready planet" alone is rejected as incomplete.
            root.then(Commands.literal("generationready").requires(admin).then(Commands.argument("environment", StringArgumentType.word())
                    .suggests((context, builder) -> { for (String option : new String[]{"planet", "ship", "duel", "backdrop"}) builder.suggest(option); return builder.buildFuture(); })
                    .then(Commands.literal("confirm").executes(context -> { String result = FinaleManager.get(context.getSource().getServer()).generationReady(StringArgumentType.getString(context, "environment"));
                        context.getSource().sendSuccess(() -> net.minecraft.network.chat.Component.literal(result), false); return 1; }))));
            // Without a location this calls the one-argument setup overload; with a location, the
            // two-argument overload below runs instead.
            root.then(Commands.literal("setup").requires(admin).executes(context -> {
                        String result = FinaleManager.get(context.getSource().getServer()).setup(context.getSource().getPlayerOrException());
                        context.getSource().sendSuccess(() -> net.minecraft.network.chat.Component.literal(result), false);
                        return 1;
                    }).then(Commands.argument("location", StringArgumentType.word()).suggests((context, builder) -> {
                        for (String point : new String[]{"spawn", "portal", "domain", "ffa", "planet", "boss", "duel", "ship", "adminstage", "throne"})
                            builder.suggest(point);
                        return builder.buildFuture();
                    }).executes(context -> {
                        String result = FinaleManager.get(context.getSource().getServer()).setup(StringArgumentType.getString(context, "location"),
                                context.getSource().getPlayerOrException());
                        context.getSource().sendSuccess(() -> net.minecraft.network.chat.Component.literal(result), false);
                        return 1;
                    })));
            // Offers three suggestions, but any word is forwarded to preview.
            root.then(Commands.literal("preview").requires(admin).then(Commands.argument("location", StringArgumentType.word()).suggests((context, builder) -> {
                        builder.suggest("planet");
                        builder.suggest("duel");
                        builder.suggest("ship");
                        return builder.buildFuture();
                    }).executes(context -> {
                        String result = FinaleManager.get(context.getSource().getServer()).preview(StringArgumentType.getString(context, "location"),
                                context.getSource().getPlayerOrException());
                        context.getSource().sendSuccess(() -> net.minecraft.network.chat.Component.literal(result), false);
                        return 1;
                    })));
            // EntityArgument.player must resolve to exactly one online player before register is
            // called.
            root.then(Commands.literal("register").requires(admin).then(Commands.argument("player", EntityArgument.player()).executes(context -> {
                        String result = FinaleManager.get(context.getSource().getServer()).register(EntityArgument.getPlayer(context, "player"));
                        context.getSource().sendSuccess(() -> net.minecraft.network.chat.Component.literal(result), false);
                        return 1;
                    })));
            // No suggestions here; the word goes to buildOrigin unchanged.
            root.then(Commands.literal("buildorigin").requires(admin).then(Commands.argument("environment", StringArgumentType.word())
                    .executes(context -> { String result = FinaleManager.get(context.getSource().getServer()).buildOrigin(StringArgumentType.getString(context, "environment"), context.getSource().getPlayerOrException());
                        context.getSource().sendSuccess(() -> net.minecraft.network.chat.Component.literal(result), false); return 1; })));
            // Registers every online player who is neither a spectator nor a finale admin by
            // manager.admin. The message from each register call is discarded and the overall
            // status is shown instead. Nothing here skips players who are already registered, so a
            // repeat run calls register for them again.
            root.then(Commands.literal("registerall").requires(admin).executes(context -> {
                FinaleManager finaleManager = FinaleManager.get(context.getSource().getServer());
                for (var player : context.getSource().getServer().getPlayerList().getPlayers())
                    if (!player.isSpectator() && !finaleManager.admin(player)) finaleManager.register(player);
                context.getSource().sendSuccess(() -> net.minecraft.network.chat.Component.literal(finaleManager.status()), false);
                return 1;
            }));
            root.then(Commands.literal("restoreplayer").requires(admin).then(Commands.argument("player", EntityArgument.player()).executes(context -> {
                String result = FinaleManager.get(context.getSource().getServer()).restorePlayer(EntityArgument.getPlayer(context, "player"));
                context.getSource().sendSuccess(() -> net.minecraft.network.chat.Component.literal(result), false);
                return 1;
            })));
            // Passes the sender's text name with the target player and reports the result flag
            // like reset does.
            root.then(Commands.literal("recoverboss").requires(admin).then(Commands.argument("player", EntityArgument.player()).executes(context -> {
                var result = FinaleManager.get(context.getSource().getServer()).recoverBoss(EntityArgument.getPlayer(context, "player"), context.getSource().getTextName());
                if (result.success()) context.getSource().sendSuccess(() -> net.minecraft.network.chat.Component.literal(result.message()), false);
                else context.getSource().sendFailure(net.minecraft.network.chat.Component.literal(result.message()));
                return result.success() ? 1 : 0;
            })));
            // Has no requires, so any source can view it. With no page it shows page 1, and
            // integer(1) rejects page 0 or below before execution. The command result is whatever
            // show returns.
            root.then(Commands.literal("ladder").executes(context -> FinaleManager.get(context.getSource().getServer()).scoring().show(context.getSource(), 1))
                    .then(Commands.argument("page", IntegerArgumentType.integer(1)).executes(context -> FinaleManager.get(context.getSource().getServer())
                            .scoring().show(context.getSource(), IntegerArgumentType.getInteger(context, "page")))));
            // Registered only after every child has been attached to root.
            dispatcher.register(root);
            // A top-level command with no permission check; its result comes straight from
            // enderChest.
            dispatcher.register(Commands.literal("enderchest").executes(context -> FinaleManager.get(context.getSource().getServer())
                    .enderChest(context.getSource().getPlayerOrException())));
        });
    }
}
